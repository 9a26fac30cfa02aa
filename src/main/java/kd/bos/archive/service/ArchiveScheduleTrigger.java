/*
 * Turns due archive schedules into tasks. fireDueSchedules runs during each account's scan and
 * picks enabled schedules whose next fire time has come and doesn't pass their end time. It moves
 * each schedule's next fire time forward with nextFireTime, and calls fire only after winning that
 * update. fire writes one schedule record and inserts, through ArchiveTaskRepository, the tasks
 * for the schedule's configurations, all tagged with that record's id, so the scan then finds them
 * as UNEXECUTED tasks.
 */
package kd.bos.archive.service;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.api.ArchiveRepeatModeEnum;
import kd.bos.archive.api.dto.ArchiveBasedata;
import kd.bos.archive.api.service.impl.ArchiveRuleApiImpl;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * 归档计划触发：到期的计划生成执行记录和任务，并推进下次触发时间（为空表示不再触发）
 */
public final class ArchiveScheduleTrigger {

    static void fireDueSchedules() {
        Date now = new Date();
        // A schedule whose next fire time was set to null never satisfies fnextfiretime <= ?,
        // which is how a finished schedule stops being picked up.
        List<Object[]> dueList = DB.query(DBRoute.base,
            "select fid, fnextfiretime, fendtime, frepeatmode, fperiod from t_cbs_archi_schedule where fenable = ? and fnextfiretime <= ?"
                + " and (fendtime is null or fnextfiretime <= fendtime)",
            new Object[]{Boolean.TRUE, new Timestamp(now.getTime())}, rs -> {
                List<Object[]> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(new Object[]{rs.getLong(1), rs.getTimestamp(2), rs.getTimestamp(3), rs.getString(4), rs.getInt(5)});
                }
                return list;
            });
        for (Object[] row : dueList) {
            long scheduleId = (Long) row[0];
            Timestamp fireTime = (Timestamp) row[1];
            // A null repeat mode means a one-off schedule. Text that matches no constant makes
            // valueOf throw, which ends this call before the remaining rows.
            ArchiveRepeatModeEnum mode = row[3] == null ? ArchiveRepeatModeEnum.NONE : ArchiveRepeatModeEnum.valueOf((String) row[3]);
            // rs.getInt gives 0 for a null period, and nextFireTime treats that like no
            // repetition.
            Date next = nextFireTime(fireTime, (Date) row[2], mode, (Integer) row[4], now);
            // 先推进触发时间，更新成功的节点才触发，避免重复
            int updated = DB.update(DBRoute.base, "update t_cbs_archi_schedule set fnextfiretime = ? where fid = ? and fnextfiretime = ?",
                new Object[]{next == null ? null : new Timestamp(next.getTime()), scheduleId, fireTime});
            if (updated == 1) {
                fire(scheduleId);
            }
        }
    }

    /**
     * 触发时间之后、当前时间之后的第一个触发时间；不重复或超过结束时间则为空
     */
    static Date nextFireTime(Date fireTime, Date endTime, ArchiveRepeatModeEnum mode, int period, Date now) {
        if (mode == ArchiveRepeatModeEnum.NONE || period <= 0) {
            return null;
        }
        LocalDateTime next = new Timestamp(fireTime.getTime()).toLocalDateTime();
        LocalDateTime current = new Timestamp(now.getTime()).toLocalDateTime();
        // Whole periods are added until the time lies strictly after now, so missed slots are
        // skipped rather than replayed. For example, fire time 10:00 with ByHours, period 2 and
        // now 15:30 steps to 12:00, then 14:00, and stops at 16:00.
        do {
            switch (mode) {
                case ByMinutes: next = next.plusMinutes(period); break;
                case ByHours: next = next.plusHours(period); break;
                case ByDays: next = next.plusDays(period); break;
                case ByWeeks: next = next.plusWeeks(period); break;
                case ByMonths: next = next.plusMonths(period); break;
                // Any mode not listed above steps by years; NONE has already returned.
                default: next = next.plusYears(period); break;
            }
        } while (!next.isAfter(current));
        Date nextTime = Timestamp.valueOf(next);
        // When the next slot falls after endTime the result is null, so the current firing is the
        // schedule's last.
        return endTime != null && nextTime.after(endTime) ? null : nextTime;
    }

    private static void fire(long scheduleId) {
        long scheduleRcdId = ID.genLongId();
        DB.execute(DBRoute.base, "insert into t_cbs_archi_schedulercd(fid, fscheduleid, fcreatetime) values (?,?,?)",
            new Object[]{scheduleRcdId, scheduleId, new Timestamp(System.currentTimeMillis())});
        for (ArchiveConfigEntity config : ArchiveConfigRepository.get().loadScheduleConfigList(scheduleId)) {
            ArchiveConfigMovingTypeEnum movingType = config.getMovingType();
            // CLEAR configs produce DATACLEAN tasks and SYNC configs produce ARCHIVESYNC tasks.
            // Every other moving type, including null, produces an ARCHIVE task.
            ArchiveTaskTypeEnum taskType = movingType == ArchiveConfigMovingTypeEnum.CLEAR ? ArchiveTaskTypeEnum.DATACLEAN
                : movingType == ArchiveConfigMovingTypeEnum.SYNC ? ArchiveTaskTypeEnum.ARCHIVESYNC : ArchiveTaskTypeEnum.ARCHIVE;
            insertTask(config.getId(), config.getEntitynumber(), taskType, scheduleRcdId);
            if (taskType == ArchiveTaskTypeEnum.ARCHIVE) {
                // Each ARCHIVE task comes with one DATASYNC task for every basedata number the
                // config's rules return, all under the same schedule record.
                for (ArchiveBasedata basedata : ArchiveRuleApiImpl.get().findAllBasedata(config.getId())) {
                    insertTask(config.getId(), basedata.getNumber(), ArchiveTaskTypeEnum.DATASYNC, scheduleRcdId);
                }
            }
        }
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveSchedule fired, scheduleId:{0}, scheduleRcdId:{1}", scheduleId, scheduleRcdId));
    }

    /**
     * Node and status are left unset, so ArchiveTaskRepository's insertTask gives the task
     * TASKSTART and UNEXECUTED.
     */
    private static void insertTask(long configId, String entitynumber, ArchiveTaskTypeEnum taskType, long scheduleRcdId) {
        ArchiveTaskEntity task = new ArchiveTaskEntity();
        task.setConfigid(configId);
        task.setEntitynumber(entitynumber);
        task.setTasktype(taskType);
        task.setSchedulercdid(scheduleRcdId);
        ArchiveTaskRepository.get().insertTask(task);
    }
}

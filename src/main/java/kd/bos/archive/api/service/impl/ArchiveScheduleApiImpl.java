/*
 * Stores archive schedules. The schedule row in t_cbs_archi_schedule holds the name, enable flag
 * and plan, and each linked rule is an entry row in t_cbs_archi_scheduleentry. add writes the row,
 * then the plan, then the entries, and each update replaces one part. Reads map each row and then
 * load its rules through ArchiveRuleApiImpl's shared query. retry puts the failed tasks of a run
 * back in the queue.
 */
package kd.bos.archive.api.service.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.api.ArchiveRepeatModeEnum;
import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.dto.ArchiveSchedule;
import kd.bos.archive.api.service.ArchiveScheduleApi;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.service.ArchiveService;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * A schedule is a t_cbs_archi_schedule row; its rules are t_cbs_archi_scheduleentry rows whose fid
 * is the schedule id.
 */
public class ArchiveScheduleApiImpl implements ArchiveScheduleApi {

    private static final ArchiveScheduleApiImpl instance = new ArchiveScheduleApiImpl();

    private static final String SELECT = "select fid,fname,fenable,fstarttime,fendtime,frepeatmode,fperiod from t_cbs_archi_schedule";

    public static ArchiveScheduleApiImpl get() {
        return instance;
    }

    public ArchiveSchedule add(String name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleList) {
        return add(new LocaleString(name), archivePlan, archiveRuleList);
    }

    /**
     * The insert writes only id, name and enable. The plan columns, including the first fire time,
     * come from the update that follows, so archivePlan must not be null.
     */
    public ArchiveSchedule add(LocaleString name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleList) {
        ArchiveSchedule schedule = new ArchiveSchedule();
        schedule.setId(ID.genLongId());
        schedule.setName(ArchiveDatabaseApiImpl.localeValue(name));
        schedule.setArchivePlan(archivePlan);
        schedule.setArchiveRuleList(archiveRuleList);
        schedule.setEnable(true);
        DB.execute(DBRoute.base, "insert into t_cbs_archi_schedule(fid,fname,fenable) values(?,?,?)",
                new Object[]{schedule.getId(), schedule.getName(), Boolean.TRUE});
        update(schedule.getId(), archivePlan);
        // A null or empty rule list adds the schedule with no entries.
        insertEntries(schedule.getId(), archiveRuleList);
        return schedule;
    }

    public List<ArchiveSchedule> findAll() {
        return query(SELECT + " order by fid", new Object[0]);
    }

    public ArchiveSchedule find(long scheduleId) {
        List<ArchiveSchedule> list = query(SELECT + " where fid = ?", new Object[]{scheduleId});
        return list.isEmpty() ? null : list.get(0);
    }

    public void delete(long scheduleId) {
        Object[] params = {scheduleId};
        DB.execute(DBRoute.base, "delete from t_cbs_archi_schedule where fid = ?", params);
        // Entries are removed by schedule id, so no rule row is touched.
        DB.execute(DBRoute.base, "delete from t_cbs_archi_scheduleentry where fid = ?", params);
    }

    public void enable(long scheduleId) {
        // Enable and disable change only the flag; the plan and the next fire time stay as they
        // are.
        DB.execute(DBRoute.base, "update t_cbs_archi_schedule set fenable = ? where fid = ?", new Object[]{Boolean.TRUE, scheduleId});
    }

    public void disable(long scheduleId) {
        DB.execute(DBRoute.base, "update t_cbs_archi_schedule set fenable = ? where fid = ?", new Object[]{Boolean.FALSE, scheduleId});
    }

    public void update(long scheduleId, String newName) {
        update(scheduleId, new LocaleString(newName));
    }

    public void update(long scheduleId, LocaleString newName) {
        DB.execute(DBRoute.base, "update t_cbs_archi_schedule set fname = ? where fid = ?",
                new Object[]{ArchiveDatabaseApiImpl.localeValue(newName), scheduleId});
    }

    /**
     * The schedule next fires at the plan's start time.
     */
    public void update(long scheduleId, ArchivePlan archivePlan) {
        Timestamp startTime = timestamp(archivePlan.getStartTime());
        // The repeat mode is stored by enum name, which query turns back with valueOf. A null mode
        // stays NULL and reads back as NONE.
        DB.execute(DBRoute.base, "update t_cbs_archi_schedule set fstarttime = ?, fendtime = ?, frepeatmode = ?, fperiod = ?, fnextfiretime = ? where fid = ?",
                new Object[]{startTime, timestamp(archivePlan.getEndTime()), archivePlan.getRepeatModeEnum() == null ? null : archivePlan.getRepeatModeEnum().name(),
                        archivePlan.getPeriod(), startTime, scheduleId});
    }

    public void update(long scheduleId, List<ArchiveRule> archiveRuleList) {
        // The whole rule set is replaced: the existing entries are deleted and the list is written
        // again, so an empty or null list leaves the schedule with no rules.
        DB.execute(DBRoute.base, "delete from t_cbs_archi_scheduleentry where fid = ?", new Object[]{scheduleId});
        insertEntries(scheduleId, archiveRuleList);
    }

    public void update(long scheduleId, String newName, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleList) {
        // A null name is passed on as null, so the overload below skips it instead of writing a
        // null name.
        update(scheduleId, newName == null ? null : new LocaleString(newName), archivePlan, archiveRuleList);
    }

    /**
     * A null argument leaves that part as it is.
     */
    public void update(long scheduleId, LocaleString newName, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleList) {
        // The parts are written in the order name, plan, rules, each in its own statement.
        if (newName != null) {
            update(scheduleId, newName);
        }
        if (archivePlan != null) {
            update(scheduleId, archivePlan);
        }
        if (archiveRuleList != null) {
            update(scheduleId, archiveRuleList);
        }
    }

    /**
     * Sends the FAILED tasks of the execution record back to UNEXECUTED and wakes the dispatcher.
     */
    public void retry(long scheduleRecordId) {
        // Only rows still FAILED change, and fmodifytime records the retry. With 3 failed tasks,
        // retried is 3; with none, it is 0.
        int retried = DB.update(DBRoute.base, "update t_cbs_archi_task set ftaskstatus = ?, fmodifytime = ? where fschedulercdid = ? and ftaskstatus = ?",
                new Object[]{ArchiveTaskStatusEnum.UNEXECUTED.getKey(), new Date(), scheduleRecordId, ArchiveTaskStatusEnum.FAILED.getKey()});
        // The dispatcher is woken only when some task was put back.
        if (retried > 0) {
            ArchiveService.get().fireHeartBeat(null);
        }
    }

    private void insertEntries(long scheduleId, List<ArchiveRule> archiveRuleList) {
        if (archiveRuleList == null || archiveRuleList.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(archiveRuleList.size());
        for (ArchiveRule rule : archiveRuleList) {
            // Each entry gets a fresh fentryid and links the rule by id only; the rule's other
            // fields are not saved here.
            params.add(new Object[]{ID.genLongId(), scheduleId, rule.getId()});
        }
        DB.executeBatch(DBRoute.base, "insert into t_cbs_archi_scheduleentry(fentryid,fid,fconfigid) values(?,?,?)", params);
    }

    private static Timestamp timestamp(Date date) {
        // Keeps null dates as NULL columns.
        return date == null ? null : new Timestamp(date.getTime());
    }

    private List<ArchiveSchedule> query(String sql, Object[] params) {
        List<ArchiveSchedule> ret = DB.query(DBRoute.base, sql, params, rs -> {
            List<ArchiveSchedule> list = new ArrayList<>();
            while (rs.next()) {
                ArchiveSchedule schedule = new ArchiveSchedule();
                schedule.setId(rs.getLong("fid"));
                schedule.setName(rs.getString("fname"));
                schedule.setEnable(rs.getBoolean("fenable"));
                String mode = rs.getString("frepeatmode");
                schedule.setArchivePlan(new ArchivePlan(rs.getTimestamp("fstarttime"), rs.getTimestamp("fendtime"),
                        ArchiveRepeatModeEnum.valueOf(mode == null ? "NONE" : mode), rs.getInt("fperiod")));
                list.add(schedule);
            }
            return list;
        });
        // Rules load with one extra query per schedule after the rows are mapped. The inner join
        // drops entries whose rule row is gone, and rules come back in entry order.
        for (ArchiveSchedule schedule : ret) {
            schedule.setArchiveRuleList(ArchiveRuleApiImpl.query(ArchiveRuleApiImpl.SELECT
                    + " inner join t_cbs_archi_scheduleentry e on c.fid = e.fconfigid where e.fid = ? order by e.fentryid", new Object[]{schedule.getId()}));
        }
        return ret;
    }
}

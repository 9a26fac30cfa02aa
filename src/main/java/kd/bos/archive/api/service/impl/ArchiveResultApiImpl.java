/*
 * Reports archive results from t_cbs_archi_task and starts reverse archiving. count sums the
 * totals of successful archive tasks. findScheduleResultInfo groups tasks by the execution records
 * of each schedule. reverse writes an UNARCHIVE task with its bill id rows, then wakes the
 * dispatcher. A task is its own root when frootid is 0 or its own id; otherwise the self-join on
 * frootid supplies the root entity.
 */
package kd.bos.archive.api.service.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.api.service.ArchiveResultApi;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.util.StringUtils;

public class ArchiveResultApiImpl implements ArchiveResultApi {

    private static final ArchiveResultApiImpl instance = new ArchiveResultApiImpl();

    public static ArchiveResultApiImpl get() {
        return instance;
    }

    /**
     * Sums the counts of the successful ARCHIVE tasks of entityName, under a root task of
     * rootEntityName (the entity itself when empty), created before date.
     */
    public long count(String entityName, String rootEntityName, Date date) {
        // With rootEntityName empty, count(A, null, d) keeps only those tasks of A whose root is
        // themselves or another task of A.
        String root = StringUtils.isEmpty(rootEntityName) ? entityName : rootEntityName;
        String sql = "select sum(t.ftotalcount) from t_cbs_archi_task t left join t_cbs_archi_task r on t.frootid = r.fid"
                + " where t.fentitynumber = ? and t.ftasktype = ? and t.ftaskstatus = ? and t.fcreatetime < ?"
                + " and (case when t.frootid = 0 or t.frootid = t.fid then t.fentitynumber else r.fentitynumber end) = ?";
        // With no matching rows the sum is SQL NULL, which getLong reads as 0, so the result is 0
        // rather than an error.
        return DB.query(DBRoute.base, sql, new Object[]{entityName, ArchiveTaskTypeEnum.ARCHIVE.getKey(), ArchiveTaskStatusEnum.SUCCESS.getKey(),
                new Timestamp(date.getTime()), root}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * Per schedule, one TaskResultInfo for each task of its execution records.
     */
    public List<ScheduleResultInfo> findScheduleResultInfo(List<Long> scheduleIds) {
        String sql = "select t.fid,t.fentitynumber,t.ftaskstatus,t.fschedulercdid,t.fconfigid,t.ftotalcount,t.frootid,r.fentitynumber as frootentity"
                + " from t_cbs_archi_task t inner join t_cbs_archi_schedulercd s on t.fschedulercdid = s.fid"
                + " left join t_cbs_archi_task r on t.frootid = r.fid where s.fscheduleid = ? order by t.fid";
        List<ScheduleResultInfo> ret = new ArrayList<>(scheduleIds.size());
        for (Long id : scheduleIds) {
            // Filled in step with tasks, so that index i pairs each task with its config id for
            // the route lookup below.
            List<Long> configIds = new ArrayList<>();
            List<TaskResultInfo> tasks = DB.query(DBRoute.base, sql, new Object[]{id}, rs -> {
                List<TaskResultInfo> list = new ArrayList<>();
                while (rs.next()) {
                    TaskResultInfo info = new TaskResultInfo();
                    info.setTaskId(rs.getLong("fid"));
                    info.setResult(rs.getString("ftaskstatus"));
                    info.setEntityName(rs.getString("fentitynumber"));
                    long rootId = rs.getLong("frootid");
                    // For task 5 with frootid 3, where task 3 is of entity A, the root entity is
                    // A. A frootid of 0 or 5 gives the task's own entity.
                    info.setRootEntityName(rootId == 0 || rootId == info.getTaskId() ? info.getEntityName() : rs.getString("frootentity"));
                    info.setScheduleRcdId(rs.getLong("fschedulercdid"));
                    info.setCount(rs.getLong("ftotalcount"));
                    configIds.add(rs.getLong("fconfigid"));
                    list.add(info);
                }
                return list;
            });
            for (int i = 0; i < tasks.size(); i++) {
                // One config load per task, done after the result-set handler returns. A missing
                // config or route leaves the route null; otherwise the route is the archive route
                // with the logic suffix appended.
                ArchiveConfigEntity config = ArchiveConfigRepository.get().loadConfig(configIds.get(i));
                tasks.get(i).setArchiveRoute(config == null || config.getArchiveRoute() == null ? null : config.getArchiveRoute() + config.getLogicSuffix());
            }
            ScheduleResultInfo result = new ScheduleResultInfo();
            result.setScheduleId(id);
            result.setTaskResultInfoList(tasks);
            ret.add(result);
        }
        return ret;
    }

    /**
     * Registers the archived bill ids under a new UNARCHIVE task and wakes the dispatcher; returns
     * how many ids were registered (0 when the bill has nothing archived).
     */
    public long reverse(String entityName, String subEntityName, List<Object> archiveIds) {
        ArchiveConfigEntity config = ArchiveConfigRepository.get().loadConfig(entityName);
        // Nothing is written when the bill has no rule or no ids are given.
        if (config == null || archiveIds == null || archiveIds.isEmpty()) {
            return 0;
        }
        // The archive entity is looked up under the rule's route plus logic suffix; if there is
        // none, no task is created.
        ArchiveEntityEntity archiveEntity = ArchiveEntityRepository.get().loadArchiveEntity(entityName, config.getArchiveRoute() + config.getLogicSuffix());
        if (archiveEntity == null) {
            return 0;
        }
        ArchiveTaskEntity task = new ArchiveTaskEntity();
        task.setEntitynumber(entityName);
        task.setConfigid(archiveEntity.getId());
        task.setTasktype(ArchiveTaskTypeEnum.UNARCHIVE);
        // The task goes in first because each bill row needs its id in ftaskid.
        long taskId = ArchiveTaskRepository.get().insertTask(task);
        // Ids are compared as strings and kept in first-seen order, so [1, "1", 2] gives two rows,
        // 1 and 2, and the return value is 2.
        Set<String> ids = new LinkedHashSet<>();
        for (Object id : archiveIds) {
            ids.add(String.valueOf(id));
        }
        List<Object[]> params = new ArrayList<>(ids.size());
        for (String id : ids) {
            params.add(new Object[]{ID.genLongId(), taskId, id});
        }
        DB.executeBatch(DBRoute.base, "insert into t_cbs_archi_reverse_mvrcd(fid,ftaskid,fbillid) values(?,?,?)", params);
        // The wake-up comes only after the batch insert, once the task and its bill rows are both
        // written.
        ArchiveService.get().fireHeartBeat(null);
        return ids.size();
    }
}

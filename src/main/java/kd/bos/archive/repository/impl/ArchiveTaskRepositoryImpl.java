/*
 * Persists archive tasks in t_cbs_archi_task and applies their state changes. insertTask fills in
 * a default node and status and writes the generated id back to the entity, while loadTask and
 * loadTaskList map rows through toEntity. setNextTaskstatus and setNextTaskNode are
 * compare-and-set updates that report whether they won. Counter and field updates go through the
 * private update helper, which always refreshes fmodifytime. insertCascadeTask creates one child
 * task per child cascade config under a parent.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class ArchiveTaskRepositoryImpl implements ArchiveTaskRepository {

    public static final ArchiveTaskRepositoryImpl instance = new ArchiveTaskRepositoryImpl();

    private static final String SELECT = "select fid,fentitynumber,fconfigid,ftasktype,ftasknode,ftaskstatus,findex,fparentid,frootid,"
            + "fschedulercdid,fbarriercount,ftotalcount,fprogresssign from t_cbs_archi_task ";

    public ArchiveTaskEntity loadTask(long taskId) {
        return DB.query(DBRoute.base, SELECT + "where fid = ?", new Object[]{taskId}, rs -> rs.next() ? toEntity(rs) : null);
    }

    public List<ArchiveTaskEntity> loadTaskList(ArchiveTaskStatusEnum status) {
        // status must be non-null because its key is read, and rows are returned in fid order.
        return DB.query(DBRoute.base, SELECT + "where ftaskstatus = ? order by fid", new Object[]{status.getKey()}, rs -> {
            List<ArchiveTaskEntity> ret = new ArrayList<>(16);
            while (rs.next()) {
                ret.add(toEntity(rs));
            }
            return ret;
        });
    }

    /**
     * Column getters return 0 for SQL NULL, so a task without a parent, root or schedule record
     * comes back with 0 in those fields.
     */
    private static ArchiveTaskEntity toEntity(ResultSet rs) throws SQLException {
        ArchiveTaskEntity taskEntity = new ArchiveTaskEntity();
        taskEntity.setId(rs.getLong("fid"));
        taskEntity.setEntitynumber(rs.getString("fentitynumber"));
        taskEntity.setConfigid(rs.getLong("fconfigid"));
        taskEntity.setTasktype(ArchiveTaskTypeEnum.from(rs.getString("ftasktype")));
        taskEntity.setTasknode(ArchiveTaskNodeEnum.from(rs.getString("ftasknode")));
        taskEntity.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString("ftaskstatus")));
        taskEntity.setIndex(rs.getLong("findex"));
        taskEntity.setParentid(rs.getLong("fparentid"));
        taskEntity.setRootid(rs.getLong("frootid"));
        taskEntity.setSchedulercdid(rs.getLong("fschedulercdid"));
        taskEntity.setBarriercount(rs.getInt("fbarriercount"));
        taskEntity.setTotalcount(rs.getLong("ftotalcount"));
        taskEntity.setProgresssign(rs.getString("fprogresssign"));
        return taskEntity;
    }

    public long insertTask(ArchiveTaskEntity taskEntity) {
        long id = ID.genLongId();
        // A task built without a node or status starts at TASKSTART and UNEXECUTED, which makes it
        // visible to loadTaskList(UNEXECUTED) scans.
        ArchiveTaskNodeEnum node = taskEntity.getTasknode() == null ? ArchiveTaskNodeEnum.TASKSTART : taskEntity.getTasknode();
        ArchiveTaskStatusEnum status = taskEntity.getTaskstatus() == null ? ArchiveTaskStatusEnum.UNEXECUTED : taskEntity.getTaskstatus();
        String sql = "insert into t_cbs_archi_task (fid,fentitynumber,fconfigid,ftasktype,ftasknode,ftaskstatus,findex,fparentid,frootid,"
                + "fschedulercdid,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?)";
        Date now = new Date();
        DB.execute(DBRoute.base, sql, new Object[]{id, taskEntity.getEntitynumber(), taskEntity.getConfigid(),
                taskEntity.getTasktype() == null ? null : taskEntity.getTasktype().getKey(), node.getKey(), status.getKey(),
                taskEntity.getIndex(), taskEntity.getParentid(), taskEntity.getRootid(), taskEntity.getSchedulercdid(), now, now});
        // These write-backs happen only after the insert succeeds, so an exception from DB.execute
        // leaves the entity's id, node and status as they were.
        taskEntity.setId(id);
        taskEntity.setTasknode(node);
        taskEntity.setTaskstatus(status);
        return id;
    }

    public void updateIndex(long taskId, long index) {
        update("findex = ?", taskId, index);
    }

    public boolean setNextTaskstatus(long taskId, ArchiveTaskStatusEnum from, ArchiveTaskStatusEnum to) {
        // Succeeds only while the row still has status from. The result is false when the task is
        // missing or another caller already changed it.
        return DB.update(DBRoute.base, "update t_cbs_archi_task set ftaskstatus = ?, fmodifytime = ? where fid = ? and ftaskstatus = ?",
                new Object[]{to.getKey(), new Date(), taskId, from.getKey()}) > 0;
    }

    public boolean setNextTaskNode(long taskId, ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to) {
        return DB.update(DBRoute.base, "update t_cbs_archi_task set ftasknode = ?, fmodifytime = ? where fid = ? and ftasknode = ?",
                new Object[]{to.getKey(), new Date(), taskId, from.getKey()}) > 0;
    }

    public void decrBarriercount(long taskId) {
        // The decrement is done in SQL, so concurrent calls each subtract one without reading the
        // value first.
        update("fbarriercount = fbarriercount - 1", taskId);
    }

    public void updateBarriercount(long taskId, int count) {
        update("fbarriercount = ?", taskId, count);
    }

    /**
     * Each child copies the parent's task type, config id and schedule record id, takes the
     * parent's id as its parent id and rootId as its root, and gets the defaults of insertTask.
     * The parent must already carry its id. The return value is the number of children created,
     * and 0 when there are no child configs.
     */
    public int insertCascadeTask(long rootId, ArchiveTaskEntity parent, DBConfiguration cfg) {
        List<ArchiveCascadeConfigEntity> childConfigs = cfg.getChildCascadeConfigs();
        for (ArchiveCascadeConfigEntity childConfig : childConfigs) {
            ArchiveTaskEntity child = new ArchiveTaskEntity();
            child.setEntitynumber(childConfig.getEntitynumber());
            child.setTasktype(parent.getTasktype());
            child.setConfigid(parent.getConfigid());
            child.setSchedulercdid(parent.getSchedulercdid());
            child.setParentid(parent.getId());
            child.setRootid(rootId);
            insertTask(child);
        }
        return childConfigs.size();
    }

    public void updateSuccess(long taskId) {
        // Unlike setNextTaskstatus, this overwrites the status whatever its current value.
        update("ftaskstatus = ?", taskId, ArchiveTaskStatusEnum.SUCCESS.getKey());
    }

    public void updateCascade(long taskId) {
        // Moves a running task back to UNEXECUTED so a later scan picks it up again. The boolean
        // result is dropped, so a task that isn't EXECUTING is left as it is without any signal.
        setNextTaskstatus(taskId, ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.UNEXECUTED);
    }

    public void incTotalCount(long taskId, long cnt) {
        update("ftotalcount = ftotalcount + ?", taskId, cnt);
    }

    public void incPendingCount(long taskId, long cnt) {
        update("fpendingcount = fpendingcount + ?", taskId, cnt);
    }

    public void deleteReverseRecords(long taskId) {
        DB.execute(DBRoute.base, "delete from t_cbs_archi_reverse_mvrcd where ftaskid = ?", new Object[]{taskId});
    }

    /**
     * Appends the modify time and task id after the caller's values, to fill the two trailing
     * placeholders. For example, update("findex = ?", 7, 3) runs "update t_cbs_archi_task set
     * findex = ?, fmodifytime = ? where fid = ?" with parameters [3, now, 7].
     */
    private static void update(String set, long taskId, Object... params) {
        Object[] all = new Object[params.length + 2];
        System.arraycopy(params, 0, all, 0, params.length);
        all[params.length] = new Date();
        all[params.length + 1] = taskId;
        DB.update(DBRoute.base, "update t_cbs_archi_task set " + set + ", fmodifytime = ? where fid = ?", all);
    }
}

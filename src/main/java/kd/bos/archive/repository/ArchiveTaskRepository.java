/*
 * Persists archive tasks through the single ArchiveTaskRepositoryImpl instance. Status and node
 * moves are compare-and-set on the expected current value, so when two workers race, only the one
 * that gets true should carry on. The barrier and count columns change through increment,
 * decrement or set calls on the task id, not by saving a whole entity.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.impl.ArchiveTaskRepositoryImpl;
import kd.bos.archive.task.config.DBConfiguration;

public interface ArchiveTaskRepository {

    static ArchiveTaskRepository get() {
        return ArchiveTaskRepositoryImpl.instance;
    }

    /**
     * Null when no task has the id.
     */
    ArchiveTaskEntity loadTask(long taskId);
    /**
     * Tasks in the given status, ordered by id.
     */
    List<ArchiveTaskEntity> loadTaskList(ArchiveTaskStatusEnum status);
    /**
     * Stores the task under a new id, which is set on the entity and returned; a null node or
     * status is stored as TASKSTART or UNEXECUTED.
     */
    long insertTask(ArchiveTaskEntity taskEntity);
    /**
     * Overwrites the task's index column.
     */
    void updateIndex(long taskId, long index);
    /**
     * Moves the status only while it is still from; true when the row changed.
     */
    boolean setNextTaskstatus(long taskId, ArchiveTaskStatusEnum from, ArchiveTaskStatusEnum to);
    /**
     * Moves the node only while it is still from; true when the row changed.
     */
    boolean setNextTaskNode(long taskId, ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to);
    /**
     * Lowers the barrier count by one; updateBarriercount below sets it to a given value.
     */
    void decrBarriercount(long taskId);
    void updateBarriercount(long taskId, int count);
    /**
     * One child task per child cascade config of cfg, with the parent's type, config and schedule
     * record; returns the number inserted.
     */
    int insertCascadeTask(long rootId, ArchiveTaskEntity parent, DBConfiguration cfg);
    void updateSuccess(long taskId);
    /**
     * Hands a task waiting at the cascade barrier back to the dispatcher: EXECUTING becomes
     * UNEXECUTED, the node stays.
     */
    void updateCascade(long taskId);
    void incTotalCount(long taskId, long cnt);
    void incPendingCount(long taskId, long cnt);
    void deleteReverseRecords(long taskId);
}

/*
 * Stores and reads a task's splits through the single ArchiveSplitTaskRepositoryImpl instance. A
 * task's splits are inserted together at one node and listed in order. Each is read and advanced
 * on its own with a compare-and-set, and all are removed together by task id.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.impl.ArchiveSplitTaskRepositoryImpl;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;

public interface ArchiveSplitTaskRepository {

    static ArchiveSplitTaskRepository get() {
        return ArchiveSplitTaskRepositoryImpl.instance;
    }

    /**
     * Takes the task id, not a split id, so every split of the task goes at once.
     */
    void deleteSplitTask(long taskId);
    /**
     * One row per split, all at the given node; a split without a key pair stores null keys.
     */
    void insertSplitTask(long taskId, String entitynumber, ArchiveTaskNodeEnum taskNode, List<SplitInfo> splitInfos);
    /**
     * The task's splits by index, then page number; empty when it has none.
     */
    List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId);
    /**
     * Null when no split has the id.
     */
    ArchiveSplitTaskEntity loadSplitTask(long splitId);
    /**
     * Moves the node only while it is still from; true when the row changed.
     */
    boolean setNextTaskNode(long splitId, ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to);
}

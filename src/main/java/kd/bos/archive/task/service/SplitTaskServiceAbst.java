/*
 * Runs the nodes of one split task as a linked chain. Each node reloads the split, builds a
 * progress record marked as split and tied to the parent task, and does its work only when the
 * stored node is its own. A node that finishes moves the stored node on, so the next link then
 * matches and runs within the same call, while a rerun skips nodes already passed.
 */
package kd.bos.archive.task.service;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.bundle.BosRes;

/**
 * The split-level twin of {@link TaskServiceAbst}: a chain of nodes over one split task.
 */
public abstract class SplitTaskServiceAbst implements IArchiveTask, ArchiveLogable {
    protected ArchiveSplitTaskEntity splitTaskEntity;
    protected ArchiveTaskNodeEnum taskNodeEnum;
    public MainTaskProgress mp;
    private SplitTaskServiceAbst next;

    public SplitTaskServiceAbst(ArchiveSplitTaskEntity splitTaskEntity, ArchiveTaskNodeEnum taskNodeEnum) {
        this.splitTaskEntity = splitTaskEntity;
        this.taskNodeEnum = taskNodeEnum;
    }

    public void setNext(SplitTaskServiceAbst next) {
        this.next = next;
    }

    /**
     * Reloads the split and runs doArchive only when its stored node is this one; on success the
     * split moves to the next node (or TASKEND). The next service is visited in any case.
     */
    @Override
    public void archive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitTaskServiceAbst archive begin,entitynumber:{0}, splitTaskId:{1}, taskNode:{2}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum));
        // Reloading picks up the node stored by the previous link, which is what lets one call run
        // several nodes in turn.
        splitTaskEntity = ArchiveSplitTaskRepository.get().loadSplitTask(splitTaskEntity.getId());
        mp = MainTaskProgress.of(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), splitTaskEntity.getProgresssign());
        mp.setSplit(true);
        mp.setRootId(splitTaskEntity.getTaskid());
        mp.setProgressType(getProgressType());
        // When doArchive returns true, the stored node stays unchanged. The chain still continues,
        // but later nodes will not match.
        if (splitTaskEntity.getTasknode() == taskNodeEnum && !doArchive()) {
            ArchiveTaskNodeEnum nextNode = next != null ? next.taskNodeEnum : ArchiveTaskNodeEnum.TASKEND;
            ArchiveSplitTaskRepository.get().setNextTaskNode(splitTaskEntity.getId(), taskNodeEnum, nextNode);
            ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getTaskid(), splitTaskEntity.getEntitynumber(),
                    taskNodeEnum + BosRes.get("bos-archive", "ArchiveService_0", "Task Node Execution Completed"), getProgressType());
        }
        if (next != null) {
            next.archive();
        }
    }

    protected abstract boolean doArchive() throws Exception;

    public String getProgressType() {
        // The type is derived from the split's stored node as last loaded, so the completion log
        // still carries this node's key even after the node moves on.
        return "SPLIT#" + splitTaskEntity.getTasknode().getKey();
    }
}

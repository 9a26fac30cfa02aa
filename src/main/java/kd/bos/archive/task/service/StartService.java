/*
 * Starts a task chain by wrapping the shared node logic of TaskServiceAbst; its own node work only
 * records a start message.
 */
package kd.bos.archive.task.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.bundle.BosRes;

/**
 * 任务开始节点：每次执行都把任务置为执行中，并累计执行次数
 */
public class StartService extends TaskServiceAbst {

    public StartService(ArchiveTaskEntity taskEntity) {
        super(taskEntity, ArchiveTaskNodeEnum.TASKSTART);
    }

    @Override
    public void archive() throws Exception {
        // Runs before super.archive on every call, as a status change that names UNEXECUTED as the
        // expected current status.
        ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.EXECUTING);
        super.archive();
    }

    @Override
    protected void flushTaskEntity() {
        super.flushTaskEntity();
        // Because the increment sits in the entity refresh, the round count grows each time the
        // base class refreshes the task.
        mp.incRunRound();
        mp.store(false);
    }

    @Override
    protected boolean doArchive() throws Exception {
        mp.setProgressDesc_1(BosRes.get("bos-archive", "StartService_0", "Task start"));
        mp.store();
        return false;
    }
}

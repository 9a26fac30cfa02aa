/*
 * Records in the main progress that the task is waiting at the cascade barrier and stores it. It
 * does no data work and always returns false, the same value BarrierService returns once no
 * cascade child is pending.
 */
package kd.bos.archive.task.service.db;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.service.TaskServiceAbst;

/**
 * Last node of the first archive/unarchive run: the task stops at the cascade barrier (updateCascade)
 * and the dispatcher runs it again into the resume chain.
 */
public class BarrierAbortService extends TaskServiceAbst {

    public BarrierAbortService(ArchiveTaskEntity taskEntity) {
        super(taskEntity, ArchiveTaskNodeEnum.CASCADEBARRIER);
    }

    @Override
    protected boolean doArchive() throws Exception {
        mp.setProgressDesc_1("waiting at cascade barrier");
        mp.store();
        return false;
    }
}

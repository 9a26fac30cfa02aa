/*
 * Reads the task's barrier count. While cascade children are outstanding, it writes how many to
 * the progress, calls updateCascade for the task and returns true. At zero it returns false
 * without touching progress.
 */
package kd.bos.archive.task.service.db;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.service.TaskServiceAbst;

/**
 * First node of the resume chain: passes only when every cascade child has reached its barrier.
 */
public class BarrierService extends TaskServiceAbst {

    public BarrierService(ArchiveTaskEntity taskEntity) {
        super(taskEntity, ArchiveTaskNodeEnum.CASCADEBARRIER);
    }

    @Override
    protected boolean doArchive() throws Exception {
        // taskEntity was reloaded by archive(), so the count is current.
        int barriercount = taskEntity.getBarriercount();
        // A count of 2 stores "waiting for 2 cascade child task(s)" and returns true. Zero, or any
        // count not above zero, falls through to false.
        if (barriercount > 0) {
            mp.setProgressDesc_1("waiting for " + barriercount + " cascade child task(s)");
            mp.store();
            ArchiveTaskRepository.get().updateCascade(taskEntity.getId());
            return true;
        }
        return false;
    }
}

/*
 * Finishes a sync task by adding the number of keys in the key table to the task's total count,
 * then dropping that table.
 */
package kd.bos.archive.sync.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.db.DB;

/**
 * Last node of a sync task: counts the synchronized bills and drops the key table.
 */
public class SyncTempCleanService extends TaskServiceAbst {

    private final WriterConfiguration configuration;

    public SyncTempCleanService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        String pkm = SyncPkInsertService.pkmTable(configuration);
        boolean exists = TableManager.get().existTable(configuration.getFromRoute(), pkm);
        // Counted once, even if this node runs again after the flag is stored.
        if (!mp.isCurStepExecuted() && exists) {
            // count(*) always returns one row, so the 0 fallback is only a guard.
            long cnt = DB.query(configuration.getFromRoute(), "select count(*) from " + pkm, rs -> rs.next() ? rs.getLong(1) : 0L);
            ArchiveTaskRepository.get().incTotalCount(taskEntity.getId(), cnt);
            mp.setCurStepExecuted(true);
            mp.store(false);
        }
        // The drop also runs on a rerun whose count was already stored. Once the table is gone,
        // later runs find nothing and do nothing.
        if (exists) {
            TableManager.get().dropTable(configuration.getFromRoute(), pkm);
        }
        return false;
    }
}

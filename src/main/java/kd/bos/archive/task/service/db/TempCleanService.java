/*
 * Closes a DB task chain. It sums the page sizes of all splits as the moved-row count, adds it to
 * the task total and, for archive and unarchive, to or from the archive-entity record. It then
 * drops the key table on the source route and sends SUCCESS notices. The bookkeeping is guarded by
 * the progress's current-step flag so a rerun does not count twice, while the drop and the notices
 * run on every pass.
 */
package kd.bos.archive.task.service.db;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.resultnotify.ArchiveResultEnum;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.archive.task.resultnotify.mq.ArchiveResultNotifyPublish;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.DBArchiveManager;

/**
 * Last node of every DB chain: counts the moved rows, keeps the archive-entity record, drops the key
 * table and, for archive/unarchive, sends the SUCCESS result notice.
 */
public class TempCleanService extends TaskServiceAbst {

    private DBConfiguration configuration;

    public TempCleanService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler TempCleanService doArchive begin,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        ArchiveTaskTypeEnum taskType = taskEntity.getTasktype();
        // The count is the sum of the split page sizes: splits of 500, 500 and 120 give 1120.
        long cnt = ArchiveSplitTaskRepository.get().loadSplitTaskList(taskEntity.getId()).stream()
                .mapToLong(ArchiveSplitTaskEntity::getPagesize).sum();
        // The archive key, archive route plus logic suffix, locates the archive-entity record and
        // is sent with the notices.
        String archiveKey = configuration.getConfigEntity().getArchiveRoute() + configuration.getConfigEntity().getLogicSuffix();
        boolean isMove = ArchiveTaskTypeEnum.ARCHIVE == taskType || ArchiveTaskTypeEnum.UNARCHIVE == taskType;

        // Counted once, even if this node runs again after the flag is stored.
        if (!mp.isCurStepExecuted()) {
            ArchiveTaskRepository.get().incTotalCount(taskEntity.getId(), cnt);
            // The entity record is left alone for data clean, sync, or a count of zero.
            if (isMove && cnt > 0) {
                ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get().loadArchiveEntity(taskEntity.getEntitynumber(), archiveKey);
                // Unarchive subtracts from an existing record and does nothing when there is none.
                if (ArchiveTaskTypeEnum.UNARCHIVE == taskType) {
                    if (entityEntity != null) {
                        ArchiveEntityRepository.get().incArchiveCount(entityEntity.getId(), -cnt);
                    }
                } else if (entityEntity == null) {
                    ArchiveEntityRepository.get().insertEntity(taskEntity.getEntitynumber(), archiveKey, cnt,
                            configuration.getConfigEntity().getRouteType());
                    DBArchiveManager.get().notifyReloadArchiveConfig(taskEntity.getEntitynumber());
                } else {
                    ArchiveEntityRepository.get().incArchiveCount(entityEntity.getId(), cnt);
                }
            }
            if (ArchiveTaskTypeEnum.UNARCHIVE == taskType) {
                ArchiveTaskRepository.get().deleteReverseRecords(taskEntity.getId());
            }
            // The flag is stored before the key-table drop, so a failure below repeats only the
            // drop and the notices.
            mp.setCurStepExecuted(true);
            mp.store(false);
        }

        String pkmTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        // Checked first so a rerun after the table is gone does not fail.
        if (TableManager.get().existTable(configuration.getFromRoute(), pkmTable)) {
            TableManager.get().dropTable(configuration.getFromRoute(), pkmTable);
        }

        if (isMove) {
            ArchiveTaskEntity rootTaskEntity = taskEntity;
            // A cascade child, whose rootid is set and differs from its own id, reports its root
            // task's entity; a root task reports its own. If the root cannot be loaded, the entity
            // number is empty.
            if (taskEntity.getRootid() != 0 && taskEntity.getRootid() != taskEntity.getId()) {
                rootTaskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getRootid());
            }
            String rootEntitynumber = rootTaskEntity != null ? rootTaskEntity.getEntitynumber() : "";
            // The same values go to the local notifier and to the publish channel.
            DBArchiveResultNotifier.fireArchiveResultNotify(ArchiveResultEnum.SUCCESS.name(), taskEntity.getEntitynumber(),
                    rootEntitynumber, taskEntity.getId(), taskEntity.getSchedulercdid(), archiveKey, cnt);
            ArchiveResultNotifyPublish.get().publishResultNotify(ArchiveResultEnum.SUCCESS.name(), taskEntity.getEntitynumber(),
                    rootEntitynumber, taskEntity.getId(), taskEntity.getSchedulercdid(), archiveKey, cnt);
        }
        mp.setProgressDesc_1(MessageFormat.format("temp clean complete, count:{0}", cnt));
        mp.store();
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler TempCleanService doArchive end,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        return false;
    }
}

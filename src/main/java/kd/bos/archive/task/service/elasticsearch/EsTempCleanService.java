/*
 * Runs the temp-clean step of an Elasticsearch task; for archive tasks it totals the page sizes of
 * the task's split tasks. It adds that total to the task's count and records it against the
 * archive entity keyed by archive route plus logic suffix.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.db.archive.DBArchiveManager;

public class EsTempCleanService extends TaskServiceAbst {
    private ESConfiguration configuration;

    public EsTempCleanService(ArchiveTaskEntity taskEntity, ESConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
        this.configuration = configuration;
    }


    @Override
    public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsTempCleanService doArchive begin,"
                + "entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

        // The executed flag, stored below, keeps the counting from running twice for the same step
        // on a rerun; non-archive task types skip it entirely.
        if (!mp.isCurStepExecuted() && (taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVE)) {

            List<ArchiveSplitTaskEntity> splitTaskEntities = ArchiveSplitTaskRepository.get().loadSplitTaskList(taskEntity.getId());
            // Sums the page sizes of all split tasks, e.g. splits of 120 and 30 documents give cnt
            // 150, which is added to the task total even when it is zero.
            long cnt = splitTaskEntities.stream().mapToLong(ArchiveSplitTaskEntity::getPagesize).sum();

            ArchiveTaskRepository.get().incTotalCount(configuration.getTaskEntity().getId(), cnt);

            String archiveKey = configuration.getConfigEntity().getArchiveRoute() +
                    configuration.getConfigEntity().getLogicSuffix();

            if (cnt > 0) {
                ArchiveEntityEntity entityEntity =
                        ArchiveEntityRepository.get().loadArchiveEntity(taskEntity.getEntitynumber(), archiveKey);

                // Creating a new archive entity row also sends a config reload notice for the
                // entity number; an existing row only has its count incremented.
                if (null == entityEntity) {
                    ArchiveEntityRepository.get().insertEntity(taskEntity.getEntitynumber(), archiveKey, cnt, configuration.getConfigEntity().getRouteType());
                    DBArchiveManager.get().notifyReloadArchiveConfig(taskEntity.getEntitynumber());

                } else {
                    ArchiveEntityRepository.get().incArchiveCount(entityEntity.getId(), cnt);
                }
            }

            mp.setCurStepExecuted(true);
            mp.store(false);
        }

        ArchiveUtil.logInfo(MessageFormat.format(
                "ArchiveTaskHandler EsTempCleanService doArchive end,"
                        + "entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));

        return false;
    }
}

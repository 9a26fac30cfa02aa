/*
 * Runs every split of the task through a chain of three split services: structure check, then
 * cross move, then data clean. They are linked with setNext and started at the first. Splits are
 * handled one after another in repository order, and the main progress only records the split
 * count. An exception from one chain leaves the loop, so the remaining splits wait for a rerun.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsCrossMoveService;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsDataCleanService;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsStructureCheckService;
import kd.bos.bundle.BosRes;

/**
 * DATAMIGRATE node of a log entity: runs each split (one dated index) through structure check,
 * cross move and data clean. Each split service only works at the split's stored node, so a
 * resumed split goes on where it stopped and a data clean split only deletes.
 */
public class EsDataMigrateService extends TaskServiceAbst {

    private final ESConfiguration configuration;

    public EsDataMigrateService(ArchiveTaskEntity taskEntity, ESConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.DATAMIGRATE);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        List<ArchiveSplitTaskEntity> splits = ArchiveSplitTaskRepository.get().loadSplitTaskList(taskEntity.getId());
        // The {0} placeholder gets the number of splits.
        mp.setProgressDesc_1(BosRes.get("bos-archive", "EsDataMigrateService_0", "ES archive, index count: {0}", splits.size()));
        mp.store();
        for (ArchiveSplitTaskEntity split : splits) {
            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataMigrateService split begin,entitynumber:{0}, splitTaskId:{1}",
                    split.getEntitynumber(), split.getId()));
            SplitEsStructureCheckService check = new SplitEsStructureCheckService(split, configuration);
            SplitEsCrossMoveService move = new SplitEsCrossMoveService(split, configuration);
            SplitEsDataCleanService clean = new SplitEsDataCleanService(split, configuration);
            // The chain is rebuilt for each split; each service is bound to that split and to the
            // shared configuration.
            check.setNext(move);
            move.setNext(clean);
            check.archive();
        }
        // Returns false once all splits are done, as the DB nodes do.
        return false;
    }
}

/*
 * Runs the structure-check step of a split archive task. It derives two names from the same split
 * index: the source index name with the flag false and the name held in archiveName with the flag
 * true. Both names go to ElasticsearchServiceHelper.createArchiveIndex, together with the source
 * client and the archive client taken from ESConfiguration.
 */
package kd.bos.archive.task.service.elasticsearch.split;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.ElasticsearchServiceHelper;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;

public class SplitEsStructureCheckService extends SplitTaskServiceAbst {

    private ESConfiguration configuration;

    public SplitEsStructureCheckService(ArchiveSplitTaskEntity splitTaskEntity,ESConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsStructureCheckService doArchive begin,entitynumber:{0}, splitTaskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        String indexName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), false);
        String archiveName = IndexNameUtil.getTableIndex(configuration
                ,String.valueOf(splitTaskEntity.getIndex()),true);
        // Unlike the move and clean steps, this step writes no progress text and does not touch
        // toPk.
        ElasticsearchServiceHelper.createArchiveIndex(configuration.getEsClient(), indexName, configuration.getEsArchiveClient(), archiveName,
                splitTaskEntity, getProgressType());
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsStructureCheckService doArchive  end,entitynumber:{0}, splitTaskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        return false;
    }
}

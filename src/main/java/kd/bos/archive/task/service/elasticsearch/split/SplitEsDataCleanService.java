/*
 * Runs the data-clean step of a split archive task: it deletes the Elasticsearch index named for
 * the split through ElasticsearchServiceHelper.deleteIndex and records the outcome in the
 * inherited progress record mp. The record is stored before the delete so the running step shows
 * in progress. It is stored again, with toPk cleared, once the delete returns.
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
import kd.bos.bundle.BosRes;

public class SplitEsDataCleanService extends SplitTaskServiceAbst {

    private ESConfiguration configuration;

    public SplitEsDataCleanService(ArchiveSplitTaskEntity splitTaskEntity,ESConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.DATACLEAN);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive begin,entitynumber:{0}, splitTaskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        String indexName = IndexNameUtil.getTableIndex(configuration,String.valueOf(splitTaskEntity.getIndex()),false);
        mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsDataCleanService_0", "Index cleanup, index name: {0}"
                , new Object[]{indexName}));
        mp.store();
        // The boolean from deleteIndex picks the message: true reports the cleanup as done, false
        // reports the index as not existing. In both cases the step goes on to clear toPk and
        // returns normally.
        if (ElasticsearchServiceHelper.deleteIndex(configuration.getEsClient(), indexName, splitTaskEntity, getProgressType())) {
            mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsDataCleanService_1", "Index cleanup, index name: {0}, cleanup completed"
                    , new Object[]{indexName}));
        }else{
            mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsDataCleanService_2", "Index cleanup, index name: {0}, index does not exist"
                    , new Object[]{indexName}));
        }
        // Resetting toPk leaves no resume point behind after this step.
        mp.setToPk(null);
        mp.store();
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive  end,entitynumber:{0}, splitTaskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        return false;
    }
}

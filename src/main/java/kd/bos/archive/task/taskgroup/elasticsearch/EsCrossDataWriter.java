/*
 * Writes batches of document rows into a target Elasticsearch index with one bulk request per
 * batch, then records progress. Each row's pk becomes the document id and its single column
 * becomes the document source. The target index name uses the true flag, while the name shown in
 * the progress text uses false. A failed bulk result is logged, published to the archive log and
 * thrown, so progress does not move past that batch.
 */
package kd.bos.archive.task.taskgroup.elasticsearch;

import io.searchbox.client.JestResult;
import io.searchbox.core.Index;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.service.elasticsearch.config.ESCientHelper;
import kd.bos.archive.task.taskgroup.WriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;

public class EsCrossDataWriter extends WriterAbst {

    private ESConfiguration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private String indexName;
    private String oriIndexName;

    public EsCrossDataWriter(ArchiveSplitTaskEntity splitTaskEntity,ESConfiguration configuration, IProgress progress){
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.indexName = IndexNameUtil.getTableIndex(this.configuration, String.valueOf(splitTaskEntity.getIndex()),true);
        this.oriIndexName = IndexNameUtil.getTableIndex(this.configuration, String.valueOf(splitTaskEntity.getIndex()),false);
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // The batch is never empty here because WriterAbst only calls with at least one row. The
        // first and last pks give the range shown in the progress text.
        Object fromPK = writerBuffer.get(0).getPk();
        Object toPK = writerBuffer.get(writerBuffer.size()-1).getPk();
        final int bufferSize = writerBuffer.size();
        List<Index> indexList = new ArrayList<>(bufferSize);
        for (RowRecord record : writerBuffer) {
            String fid = record.getPk().toString();
            Object source = record.getColumns()[0];
            // Indexing with an explicit id replaces any document already stored under that id, so
            // writing the same batch again overwrites rather than duplicates.
            indexList.add(new Index.Builder(source).id(fid).build());
        }
        try {
            JestResult bulkResult = ESCientHelper.bulkInsert(configuration.getEsArchiveClient().getClient(), indexName, indexList, configuration.getEsVersion());
            // Only a failed bulk result is reported and thrown here; a successful one continues to
            // the progress update.
            if (!bulkResult.isSucceeded()) {
                String error = MessageFormat.format("ArchiveTaskHandler EsCrossDataWriter Failed,entitynumber:{0}, taskId:{1}, esVersion:{2}, errorinfo:{3}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), configuration.getEsVersion(), bulkResult.getErrorMessage());
                ArchiveUtil.logInfo(error);
                ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getTaskid(), splitTaskEntity.getEntitynumber(), error,"SPLIT#" + splitTaskEntity.getTasknode().getKey());
                throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
            }
        } catch (Exception e) {
            // This also catches the exception thrown above and wraps it again.
            throw ExceptionUtil.wrap(e);
        }
        progress.setProgressDesc_2(BosRes.get("bos-archive",
                "EsCrossDataWriter_0", "ES archive migration, index: {0}, fromPK={1}, toPK={2}, size={3}", new Object[]{oriIndexName,fromPK,toPK,bufferSize}));
        // The last pk of the batch is saved as the resume point, and store persists it.
        progress.setToPk(toPK);
        progress.store();
    }

}

/*
 * Reads the documents of one split task from an Elasticsearch index page by page, using
 * search-after with the FId field as the cursor. Each document's _source is sent as a one-column
 * row record keyed by its FId. Paging starts after the given last key, or after 0 when none is
 * given. Reading ends when a page is shorter than ArchiveConstant.ES_PAGE_SIZE or when the thread
 * is interrupted.
 */
package kd.bos.archive.task.taskgroup.elasticsearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.elasticsearch.ElasticsearchServiceHelper;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;

public class EsCrossDataReader implements Reader {

    private ESConfiguration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private Object searchAfter;
    private String indexName;

    public EsCrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration,Object lastPk){
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.searchAfter = null != lastPk ? lastPk : 0;
        // The read-side index name is built with the false flag; the writer's target index uses
        // true.
        this.indexName = IndexNameUtil.getTableIndex(this.configuration, String.valueOf(splitTaskEntity.getIndex()), false);
    }

    @Override
    public void startRead(RecordSender recordSender) {
        // 操作寻址，查询es
        while (true) {
            if (Thread.currentThread().isInterrupted()){
                break;
            }
            try {
                JsonArray jsonArray = ElasticsearchServiceHelper.searchAfter(configuration.getEsClient(), indexName, searchAfter, splitTaskEntity);
                int n = jsonArray.size();
                for (int i = 0; i < n; i++) {
                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject().get("_source").getAsJsonObject();
                    // The cursor moves forward with every document, so after the loop it holds the
                    // last FId of the page, which the next query continues from.
                    searchAfter = jsonObject.get("FId").getAsBigInteger().longValue();
                    RowRecord rowRecord = new RowRecord(1);
                    rowRecord.setPk(searchAfter);
                    rowRecord.setColumn(0,jsonObject.toString());
                    recordSender.sendToWriter(rowRecord);
                }
                // A full page triggers another query. When the data ends exactly on a page
                // boundary, the next query returns 0 documents and the loop ends.
                if (n >= ArchiveConstant.ES_PAGE_SIZE) {
                    continue;
                }
                break;
            } catch (Exception e) {
                // Any failure, including one from sendToWriter, is wrapped and rethrown, which
                // ends the read.
                throw ExceptionUtil.wrap(e);
            }
        }
    }
}

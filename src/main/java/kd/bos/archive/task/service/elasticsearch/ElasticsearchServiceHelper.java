/*
 * Wraps the Elasticsearch calls that the archive task steps make through ESCientHelper. Each
 * method checks the JestResult. On failure it logs a formatted message, publishes it through
 * ArchiveLogPublish with the task ids and a progress type, and throws a runtime exception.
 * createArchiveIndex copies the source index mapping into a new archive index. qFilterMatch turns
 * the matching prefixed indices into SplitInfo rows. searchAfter returns the raw hits. deleteIndex
 * removes an index when it exists.
 */
package kd.bos.archive.task.service.elasticsearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.searchbox.client.JestResult;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.archive.task.service.elasticsearch.config.ESCientHelper;
import kd.bos.archive.task.service.elasticsearch.config.ESClient;

public class ElasticsearchServiceHelper {
    public static void createArchiveIndex(ESClient esClient, String indexName,
                                          ESClient esArchiveClient, String archiveName,
                                          ArchiveSplitTaskEntity splitTaskEntity, String progressType) throws Exception {
        // The existence check runs against the archive cluster, so an archive index that already
        // exists is left untouched and its mapping is never compared with the source.
        boolean isIndicesExists = ESCientHelper.indicesExists(esArchiveClient.getClient(), archiveName);

        if (!isIndicesExists) {
            // 获取分表 index 的 mapping 内容
            JsonObject obj = ESCientHelper.getMapping(esClient.getClient(), indexName);

            // 按源 mapping 创建归档 index
            JestResult jestResult = ESCientHelper.createIndex(esArchiveClient.getClient(), archiveName, obj);

            // The archive index is deleted before the failure is reported, so a later call finds
            // no index under archiveName and repeats the mapping copy.
            if (!jestResult.isSucceeded()) {
                ESCientHelper.deleteIndex(esArchiveClient.getClient(), archiveName);

                String error = MessageFormat.format("ArchiveTaskHandler SplitEsStructureCheckService doArchive Failed,"
                        + "entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), jestResult.getErrorMessage());
                ArchiveUtil.logInfo(error);

                ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getTaskid(),
                        splitTaskEntity.getEntitynumber(), error, progressType);

                throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
            }
        }
    }

    public static List<SplitInfo> qFilterMatch(ESClient esClient, ArchiveTaskEntity taskEntity,
                                               LogEntityQFilterMatch qFilterMatch, String prefix, String progressType) throws Exception {
        // Appending '*' makes the cat request list every index whose name begins with the prefix;
        // the loop below narrows that list further.
        String indexPattern = prefix + '*';

        JestResult jestResult = ESCientHelper.catIndices(esClient.getClient(), indexPattern);

        if (!jestResult.isSucceeded()) {
            String error = MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive Failed,"
                    + "entitynumber:{0}, taskId:{1}, errorinfo:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), jestResult.getErrorMessage());
            ArchiveUtil.logInfo(error);

            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getId(),
                    taskEntity.getEntitynumber(), error, progressType);

            throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
        }

        // Reads the 'result' array of the cat response, and each element's 'index' and
        // 'docs.count' fields are read below.
        JsonArray jsonArray = jestResult.getJsonObject().get("result").getAsJsonArray();
        List<SplitInfo> splitList = new ArrayList<>(jsonArray.size());
        for (JsonElement element : jsonArray) {
            JsonObject obj = element.getAsJsonObject();
            String indexName = obj.get("index").getAsString();
            // Only names exactly eight characters longer than the prefix are kept. For example,
            // with prefix abc_ (4 characters) a 12-character name passes, while abc_x or longer
            // names are skipped.
            if (indexName.startsWith(prefix) && indexName.length() == (prefix.length() + 8)) {
                // 存储分表的日期
                String indexDate = indexName.substring(prefix.length());
                // 存储分表的数据量
                long count = obj.get("docs.count").getAsBigInteger().longValue();

                if (qFilterMatch.isMatch(indexDate)) {
                    SplitInfo splitInfo = new SplitInfo();
                    splitList.add(splitInfo);

                    // The suffix becomes the split index via Long.parseLong, which throws on a
                    // suffix that is not all digits; the index's document count becomes the page
                    // size.
                    splitInfo.setIndex(Long.parseLong(indexDate));
                    splitInfo.setPageSize(count);
                }
            }
        }

        return splitList;
    }

    public static JsonArray searchAfter(ESClient esClient, String indexName, Object searchAfter,
        ArchiveSplitTaskEntity splitTaskEntity) throws Exception {
        JestResult jestResult = ESCientHelper.searchAfter(esClient.getClient(), indexName, searchAfter);

        if (!jestResult.isSucceeded()) {

            String error = MessageFormat.format("ArchiveTaskHandler EsCrossDataReader Failed,"
                    + "entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), jestResult.getErrorMessage());

            ArchiveUtil.logInfo(error);

            // Unlike the other methods, the progress type here is built as "SPLIT#" plus the split
            // task's node key instead of being passed in.
            ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getTaskid(),
                    splitTaskEntity.getEntitynumber(), error, "SPLIT#" + splitTaskEntity.getTasknode().getKey());
            throw ExceptionUtil.asRuntimeException(new RuntimeException(error));

        }
        // Returns the inner hits.hits array of the search response; an empty array is returned as
        // is.
        return jestResult.getJsonObject().getAsJsonObject("hits").getAsJsonArray("hits");
    }

    public static boolean deleteIndex(ESClient esClient, String indexName,
                                      ArchiveSplitTaskEntity splitTaskEntity, String progressType) throws Exception {

        // Returns false without any delete request when the index is absent, true after a
        // successful delete, and throws on a failed delete, so callers can tell whether anything
        // was removed.
        if (ESCientHelper.indicesExists(esClient.getClient(), indexName)) {
            JestResult rst = ESCientHelper.deleteIndex(esClient.getClient(), indexName);
            if (!rst.isSucceeded()) {
                String error = MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive Failed,"
                        + "entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), rst.getErrorMessage());
                ArchiveUtil.logInfo(error);

                ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getTaskid(),
                        splitTaskEntity.getEntitynumber(), error, progressType);

                throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
            }
            return true;
        }
        return false;
    }
}

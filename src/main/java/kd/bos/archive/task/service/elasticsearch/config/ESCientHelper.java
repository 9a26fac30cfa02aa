/*
 * Static helpers that each run one Jest request against an Elasticsearch cluster: an existence
 * check, a delete, a mapping read, index creation with a given mapping, search_after paging sorted
 * on FId, bulk indexing and the _cat indices view. Every method takes its JestClient from the
 * caller, and the class keeps no state besides the logger. getMapping and createIndex fit
 * together: the JsonObject read from one index's "mappings" node is what createIndex accepts as
 * the mappings of a new index.
 */
package kd.bos.archive.task.service.elasticsearch.config;

import com.google.gson.JsonObject;

import io.searchbox.action.Action;
import io.searchbox.client.JestClient;
import io.searchbox.client.JestResult;
import io.searchbox.core.Bulk;
import io.searchbox.core.Cat;
import io.searchbox.core.Index;
import io.searchbox.core.Search;
import io.searchbox.core.search.sort.Sort;
import io.searchbox.indices.CreateIndex;
import io.searchbox.indices.DeleteIndex;
import io.searchbox.indices.IndicesExists;
import io.searchbox.indices.mapping.GetMapping;

import java.io.IOException;
import java.util.List;

import kd.bos.archive.ArchiveConstant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESCientHelper {

    private static final Logger log = LoggerFactory.getLogger(ESCientHelper.class);

    /**
     * 判断索引是否存在
     *
     * @param jestClient ES客户端
     * @param indexName  索引名称
     * @return 判断结果
     * @throws Exception 异常
     */
    public static boolean indicesExists(JestClient jestClient, String indexName) throws Exception {
        // Any non-404 failure is only logged and still comes back as false, so a caller cannot
        // tell a missing index from a failed request.
        boolean isIndicesExists = false;
        JestResult rst = jestClient.execute(new IndicesExists.Builder(indexName).build());
        if (rst.isSucceeded()) {
            isIndicesExists = true;
        } else {
            switch (rst.getResponseCode()) {
                case 404:
                    isIndicesExists = false;
                    break;
                default:
                    log.warn(rst.getErrorMessage());
                    break;
            }
        }
        return isIndicesExists;
    }

    /**
     * 删除索引
     *
     * @param jestClient ES客户端
     * @param indexName  索引名称
     * @return 删除结果
     * @throws Exception 异常
     */
    public static JestResult deleteIndex(JestClient jestClient, String indexName) throws Exception {
        log.info("delete index " + indexName);
        return jestClient.execute(new DeleteIndex.Builder(indexName).build());
    }

    /**
     * 根据索引名获取mapping
     *
     * @param client    ES客户端
     * @param indexName 索引名
     * @return mapping
     * @throws IOException
     */
    public static JsonObject getMapping(JestClient client, String indexName) throws IOException {
        Action getMapping = new GetMapping.Builder().addIndex(indexName)
                .build();
        final JestResult getMappingResult = client.execute(getMapping);
        // The response body is keyed by index name, so the exact indexName passed must appear as a
        // top-level key, with a "mappings" object under it.
        return getMappingResult.getJsonObject().get(indexName)
                .getAsJsonObject().get("mappings").getAsJsonObject();
    }

    /**
     * 根据索引名和mapping创建索引
     *
     * @param jestClient ES客户端
     * @param indexName  索引名
     * @param mappings   mapping
     * @throws Exception
     */
    public static JestResult createIndex(JestClient jestClient, String indexName, JsonObject mappings) throws Exception {
        Action createIndex = new CreateIndex.Builder(indexName).mappings(mappings.toString()).build();
        return jestClient.execute(createIndex);
    }


    public static JestResult searchAfter(JestClient jestClient, String indexName, Object searchAfter) throws IOException {
        // The search_after value is wrapped in quotes and so is sent as a JSON string.
        // Elasticsearch compares it with the FId sort key, so each page starts just after the hit
        // whose FId equals it. The size parameter caps a page at ArchiveConstant.ES_PAGE_SIZE
        // hits.
        Action searchAfterAction = new Search.Builder("{\"search_after\":[\"" + searchAfter + "\"]}")
            .addIndex(indexName)
            .addSort(new Sort("FId", Sort.Sorting.ASC))
            .setParameter("size",ArchiveConstant.ES_PAGE_SIZE)
            .build();
        return jestClient.execute(searchAfterAction);
    }

    /**
     * 批量插入
     *
     * @param jestClient ES客户端
     * @param indexName  索引名
     * @param indexList  待插入数据
     * @param esVersion  ES版本号
     * @return 插入结果
     * @throws Exception 异常
     */
    public static JestResult bulkInsert(JestClient jestClient, String indexName, List<Index> indexList,
                                        int esVersion) throws Exception {
        Bulk.Builder bulkBuilder = new Bulk.Builder().defaultIndex(indexName).addAction(indexList);
        // Clusters at major version 6 or below need a mapping type on bulk actions, so _doc is set
        // as the default type. For example, esVersion 6 takes this branch, while esVersion 7 skips
        // it and sends no type.
        if (esVersion <= 6) {
            bulkBuilder.defaultType("_doc");
        }
        Bulk bulk = bulkBuilder.build();
        return jestClient.execute(bulk);
    }

    /**
     * 索引查询
     *
     * @param jestClient ES客户端
     * @param indexname  索引名
     * @return 查询结果
     * @throws Exception 异常
     */
    public static JestResult catIndices(JestClient jestClient, String indexname) throws Exception {
        JestResult jestResult = jestClient
                .execute(new Cat.IndicesBuilder().addIndex(indexname).build());
        // Unlike indicesExists, a failed result is logged and then returned as is, so callers must
        // check isSucceeded themselves.
        if (!jestResult.isSucceeded()) {
            log.warn(jestResult.getErrorMessage());
        }
        return jestResult;
    }

}

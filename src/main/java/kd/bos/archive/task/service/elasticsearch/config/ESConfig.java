/*
 * Builds a fresh snapshot of the Elasticsearch log settings from JVM system properties on every
 * getDcESServer call, so no instance is shared or cached. The cluster property is parsed as one
 * JSON object, and each of its keys becomes an entry mapped to an ESServerUri bean. An absent or
 * blank property leaves the map empty. The account number is not stored here but read from the
 * current request context on each call.
 */
package kd.bos.archive.task.service.elasticsearch.config;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

/**
 * The Elasticsearch log storage settings: the switch {@code archive.eslog.enable} and the clusters
 * {@code archive.es.servers} ({"account id or archive route":{"uriList":[...],"username":"","password":""}}).
 * Read anew on each call, so a change of the settings takes effect with the next task.
 */
public class ESConfig {
    private static final String ARCHIVE_ESLOG_ENABLE = "archive.eslog.enable";
    private static final String ARCHIVE_ES_SERVERS = "archive.es.servers";

    private final boolean eslogEnable;
    private final Map<String, ESServerUri> esServerUriMap = new HashMap<>();

    private ESConfig() {
        // Any value other than "true" gives false; Boolean.parseBoolean ignores case, and an
        // absent property falls back to "false".
        eslogEnable = Boolean.parseBoolean(System.getProperty(ARCHIVE_ESLOG_ENABLE, "false"));
        String servers = System.getProperty(ARCHIVE_ES_SERVERS);
        if (servers != null && !servers.trim().isEmpty()) {
            JSONObject json = JSON.parseObject(servers);
            // Each top-level key becomes one map entry, and fastjson converts its value to an
            // ESServerUri through the bean setters.
            for (String key : json.keySet()) {
                esServerUriMap.put(key, json.getObject(key, ESServerUri.class));
            }
        }
    }

    public static ESConfig getDcESServer() {
        return new ESConfig();
    }

    public boolean isEslogEnable() {
        return eslogEnable;
    }

    public Map<String, ESServerUri> getEsServerUriMap() {
        return esServerUriMap;
    }

    public String getAccountNumber() {
        return RequestContext.get().getAccountId();
    }
}

/*
 * Prepares an Elasticsearch-backed archive task. The constructor resolves the data-center ES
 * settings and opens a client to the source cluster. For ARCHIVE tasks it also opens a second
 * client to the archive cluster named by the config's archive route. It reads the source cluster's
 * main version and sets the main table and source route from the entity's data type.
 */
package kd.bos.archive.task.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.task.service.elasticsearch.config.ESClient;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.archive.task.service.elasticsearch.config.ESServerUri;
import kd.bos.db.DBRoute;
import kd.bos.elasticsearch.util.ESUtil;
import kd.bos.orm.impl.ORMConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ES归档任务初始化时初始化对象
 */
public class ESConfiguration extends BaseConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ESConfiguration.class);
    private ESConfig dcESConfig;
    private ESClient esClient;
    private ESClient esArchiveClient;
    /**
     * Main version of the source cluster, or -1 when the lookup failed.
     */
    private int esVersion;

    public ESConfiguration(ArchiveTaskEntity taskEntity) {
        super(taskEntity);
        this.taskEntity = taskEntity;
        this.entitynumber = taskEntity.getEntitynumber();
        // The config entity is loaded only for ARCHIVE and DATACLEAN tasks, with its suffix reset
        // to 0.
        if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() || ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()) {
            this.configEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
            configEntity.setSuffix(0);
        }
        dcESConfig = ESConfig.getDcESServer();
        // The source cluster is the entry in the server URI map keyed by the configured account
        // number.
        ESServerUri fromES = dcESConfig.getEsServerUriMap().get(dcESConfig.getAccountNumber());
        esClient = new ESClient();
        esClient.createClient(fromES.getUriList(), fromES.getUsername(), fromES.getPassword(), true, 30000, false);
        esVersion = getVersion(fromES.getUriList(), fromES.getUsername(), fromES.getPassword());
        // Only ARCHIVE tasks get an archive client, and it is looked up by the config's archive
        // route.
        if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype()) {
            ESServerUri toES = dcESConfig.getEsServerUriMap().get(this.configEntity.getArchiveRoute());
            esArchiveClient = new ESClient();
            esArchiveClient.createClient(toES.getUriList(), toES.getUsername(), toES.getPassword(), true, 30000, false);
        }
        this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
        // For ES, the main table is the data type's alias, not a table taken from an archive
        // config.
        this.mainTable = rootDT.getAlias();
        this.route = DBRoute.of(rootDT.getDBRouteKey());
        this.fromRoute = this.route;
    }

    public ESClient getEsClient() {
        return esClient;
    }

    public ESClient getEsArchiveClient() {
        return esArchiveClient;
    }

    public boolean isEslogEnable() {
        // Reports false when no ES config was resolved.
        return null != dcESConfig ? dcESConfig.isEslogEnable() : false;
    }

    public ESConfig getDcESConfig() {
        return dcESConfig;
    }

    public int getEsVersion() {
        return esVersion;
    }

    public int getVersion(List<String> endpoint, String user, String passwd) {
        try {
            List<String> hostList = new ArrayList<>(endpoint.size());
            int index;
            String host;
            for (String uri : endpoint) {
                index = uri.indexOf("//") + 2;
                host = uri.substring(index);
                hostList.add(host);
            }
            String hosts = String.join(",", hostList);
            kd.bos.elasticsearch.config.ESConfig config = new kd.bos.elasticsearch.config.ESConfig(hosts, user, passwd);
            return ESUtil.getESMainVersion(config);
        } catch (Exception e) {
            logger.error("ESClientUtil getVersion error", e);
            return -1;
        }
    }

}

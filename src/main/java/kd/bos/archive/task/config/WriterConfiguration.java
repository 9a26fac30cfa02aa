/*
 * Gathers, once at construction, everything the sync nodes need. That covers the rule loaded for
 * sync, the entity type and its route (used as both route and source route), and the rule's table
 * configs with the first as main table. It also records whether that table is sharded and reads
 * the destination settings from a JSON system property. getDestConnection opens a new JDBC
 * connection on each call, so each caller closes its own.
 */
package kd.bos.archive.task.config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * Configuration of an ARCHIVESYNC task: the rule's tables and the destination database.
 */
public class WriterConfiguration extends BaseConfiguration {

    private List<ArchiveConfig> configs;
    private boolean isXdb;
    private final String destJdbcUrl;
    private final String destUsername;
    private final String destPassword;

    public WriterConfiguration(ArchiveTaskEntity taskEntity) {
        super(taskEntity);
        this.configEntity = ArchiveConfigRepository.get().loadConfigToSync(taskEntity.getConfigid());
        this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
        this.route = DBRoute.of(rootDT.getDBRouteKey());
        this.fromRoute = this.route;
        // A missing rule is left to DestinationVerify.
        if (configEntity != null) {
            // Suffix 0 fixes the key table name that the sync services derive from this rule.
            configEntity.setSuffix(0);
            this.configs = configEntity.toArchiveConfigs();
            // Taking the first config requires the rule to yield at least one table config.
            this.mainTable = configs.get(0).getTable();
            if (DB.isXDBEnable()) {
                ShardingConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfig(mainTable);
                this.isXdb = mainConfig != null && mainConfig.isEnabled();
            }
        }
        // A missing property parses as an empty object, leaving the URL and credentials null,
        // which DestinationVerify reports as a blank URL.
        JSONObject dest = JSONObject.parseObject(System.getProperty(ArchiveConstant.ARCHIVE_SYNC_DESTINATION, "{}"));
        this.destJdbcUrl = dest.getString(ArchiveConstant.JDBC_URL);
        this.destUsername = dest.getString(ArchiveConstant.USERNAME);
        this.destPassword = dest.getString(ArchiveConstant.PPWORD);
    }

    public boolean isXdb() {
        return isXdb;
    }

    /**
     * The smallest sharding index of the main table, -1 when there is none.
     */
    public long getFirstShardingIndex() throws Exception {
        if (!DB.isXDBEnable()) {
            return -1L;
        }
        return DB.__setupExtContextForUsingXdbTableManager(fromRoute, false, () -> {
            long first = -1L;
            for (String table : XDBConfig.getTableManager().getShardingTable(mainTable)) {
                long index = TableName.of(table).getShardingIndex();
                // Keeps the smallest index, where -1 means none seen yet; for example, indices 3,
                // 1, 2 give 1.
                first = first == -1L || index < first ? index : first;
            }
            return first;
        });
    }

    public void flushTaskEntity() {
        // Swaps the held task for a fresh copy from the repository, so later reads see stored
        // changes.
        this.taskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());
    }

    public List<ArchiveConfig> getConfigs() {
        return configs;
    }

    public String getDestJdbcUrl() {
        return destJdbcUrl;
    }

    public Connection getDestConnection() throws SQLException {
        return DriverManager.getConnection(destJdbcUrl, destUsername, destPassword);
    }
}

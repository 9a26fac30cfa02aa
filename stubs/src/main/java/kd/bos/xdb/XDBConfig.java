// Stand-in for the platform class kd.bos.xdb.XDBConfig: sharding is off, so no table has a sharding config.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;

public final class XDBConfig {

    private XDBConfig() {
    }

    public interface ShardingConfigProvider {
        ShardingConfig getConfig(String table);
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return table -> null;
    }

    public static TableManager getTableManager() {
        return new TableManager();
    }
}

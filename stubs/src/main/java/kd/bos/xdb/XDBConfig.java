// Stand-in for the platform class kd.bos.xdb.XDBConfig: signatures only; sharding is off (DB.isXDBEnable() is false).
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
        throw new UnsupportedOperationException("XDB sharding is off");
    }

    public static TableManager getTableManager() {
        throw new UnsupportedOperationException("XDB sharding is off");
    }
}

// Stand-in for the platform type kd.bos.xdb.sharding.config.ShardingConfig: the sharding config of one table.
package kd.bos.xdb.sharding.config;

public interface ShardingConfig {

    boolean isEnabled();

    String getTable();
}

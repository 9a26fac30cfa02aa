// Stand-in for the platform type kd.bos.xdb.sharding.config.MainTableConfig: the sharding config of a main table.
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public interface MainTableConfig extends ShardingConfig {

    ShardingStrategy getShardingStrategy();
}

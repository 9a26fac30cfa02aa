// Stand-in for the platform interface kd.bos.xdb.sharding.strategy.ShardingStrategy: how a table is split into shards.
package kd.bos.xdb.sharding.strategy;

public interface ShardingStrategy {
}

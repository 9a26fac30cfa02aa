// Stand-in for the platform class kd.bos.xdb.entity.ShardConfigEntity: signatures only; sharding is off.
package kd.bos.xdb.entity;

import java.util.List;

import kd.bos.xdb.sharding.config.ShardingConfig;

public interface ShardConfigEntity {

    List<ShardingConfig> toShardingConfigs();
}

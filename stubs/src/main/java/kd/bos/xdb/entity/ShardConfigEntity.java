// Stand-in for the platform class kd.bos.xdb.entity.ShardConfigEntity: the sharding configs of an entity.
package kd.bos.xdb.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardConfigEntity {

    private final List<ShardingConfig> configs = new ArrayList<>();

    public List<ShardingConfig> toShardingConfigs() {
        return configs;
    }
}

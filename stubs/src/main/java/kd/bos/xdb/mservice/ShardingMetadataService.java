// Stand-in for the platform class kd.bos.xdb.mservice.ShardingMetadataService: sharding is off, so no shard tables match.
package kd.bos.xdb.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ShardingMetadataService {

    private static final ShardingMetadataService INSTANCE = new ShardingMetadataService();

    public static ShardingMetadataService getInstance() {
        return INSTANCE;
    }

    public List<String> getShardingTableName(String entityNumber, Map<String, Object> params) {
        return new ArrayList<>();
    }
}

// Stand-in for the platform class kd.bos.xdb.mservice.ShardingMetadataService: signatures only; sharding is off.
package kd.bos.xdb.mservice;

import java.util.List;
import java.util.Map;

public interface ShardingMetadataService {

    static ShardingMetadataService getInstance() {
        throw new UnsupportedOperationException("XDB sharding is off");
    }

    List<String> getShardingTableName(String entityNumber, Map<String, Object> params);
}

// Stand-in for the platform class kd.bos.xdb.repository.ShardConfigRepository: signatures only; sharding is off.
package kd.bos.xdb.repository;

import kd.bos.xdb.entity.ShardConfigEntity;

public interface ShardConfigRepository {

    static ShardConfigRepository get() {
        throw new UnsupportedOperationException("XDB sharding is off");
    }

    ShardConfigEntity loadConfig(String entityNumber);
}

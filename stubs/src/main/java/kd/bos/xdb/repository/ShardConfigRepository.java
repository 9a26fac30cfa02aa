// Stand-in for the platform class kd.bos.xdb.repository.ShardConfigRepository: sharding is off, so an entity has no sharding configs.
package kd.bos.xdb.repository;

import kd.bos.xdb.entity.ShardConfigEntity;

public final class ShardConfigRepository {

    private static final ShardConfigRepository INSTANCE = new ShardConfigRepository();

    public static ShardConfigRepository get() {
        return INSTANCE;
    }

    public ShardConfigEntity loadConfig(String entityNumber) {
        return new ShardConfigEntity();
    }
}

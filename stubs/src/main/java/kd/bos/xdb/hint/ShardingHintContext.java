// Stand-in for the platform class kd.bos.xdb.hint.ShardingHintContext: a shard hint scope; sharding is off, so it routes nothing.
package kd.bos.xdb.hint;

public final class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition condition) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}

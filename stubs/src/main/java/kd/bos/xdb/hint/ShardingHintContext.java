// Stand-in for the platform class kd.bos.xdb.hint.ShardingHintContext: signatures only; sharding is off.
package kd.bos.xdb.hint;

public final class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition condition) {
        throw new UnsupportedOperationException("XDB sharding is off");
    }

    @Override
    public void close() {
    }
}

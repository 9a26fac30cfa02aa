// Stand-in for the platform class kd.bos.xdb.hint.NoShardingHint: marks SQL that must not be sharded.
package kd.bos.xdb.hint;

public final class NoShardingHint {

    private NoShardingHint() {
    }

    public static String genNoShardingSQL(String sql) {
        return "/*XDB:NO_SHARDING*/" + sql;
    }
}

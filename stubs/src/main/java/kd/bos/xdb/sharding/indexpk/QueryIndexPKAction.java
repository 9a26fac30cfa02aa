// Stand-in for the platform class kd.bos.xdb.sharding.indexpk.QueryIndexPKAction: sharding is off, so no shard holds a key.
package kd.bos.xdb.sharding.indexpk;

public final class QueryIndexPKAction {

    private QueryIndexPKAction() {
    }

    public static Object _queryPk(String table, long index) {
        return null;
    }
}

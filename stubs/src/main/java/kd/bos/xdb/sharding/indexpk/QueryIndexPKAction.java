// Stand-in for the platform class kd.bos.xdb.sharding.indexpk.QueryIndexPKAction: signatures only; sharding is off.
package kd.bos.xdb.sharding.indexpk;

public final class QueryIndexPKAction {

    private QueryIndexPKAction() {
    }

    public static Object _queryPk(String table, long index) {
        throw new UnsupportedOperationException("XDB sharding is off");
    }
}

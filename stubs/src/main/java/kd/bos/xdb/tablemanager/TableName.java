// Stand-in for the platform class kd.bos.xdb.tablemanager.TableName: shard table names; sharding is off, so none exist.
package kd.bos.xdb.tablemanager;

public final class TableName {

    private TableName() {
    }

    public static TableName of(String table) {
        throw new UnsupportedOperationException("XDB sharding is off: no shard table names");
    }

    public long getShardingIndex() {
        throw new UnsupportedOperationException();
    }

    public String getPKTable() {
        throw new UnsupportedOperationException();
    }

    public String getShardingTable(String index) {
        throw new UnsupportedOperationException();
    }

    public String getSuffix() {
        throw new UnsupportedOperationException();
    }
}

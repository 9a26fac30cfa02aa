// Stand-in for the platform class kd.bos.xdb.tablemanager.TableManager: sharding is off, so no table has shards.
package kd.bos.xdb.tablemanager;

public class TableManager {

    public String[] getShardingTable(String table) {
        return new String[0];
    }
}

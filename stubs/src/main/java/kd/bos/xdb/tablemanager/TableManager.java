// Stand-in for the platform class kd.bos.xdb.tablemanager.TableManager: signatures only; sharding is off.
package kd.bos.xdb.tablemanager;

public interface TableManager {

    String[] getShardingTable(String table);
}

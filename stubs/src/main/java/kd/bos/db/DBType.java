// Stand-in for the platform enum kd.bos.db.DBType: the database kinds the module tells apart.
package kd.bos.db;

public enum DBType {
    MySQL, H2
}

// Stand-in for the platform enum kd.bos.xdb.tablemanager.PkTypeEnum: the primary key kinds.
package kd.bos.xdb.tablemanager;

public enum PkTypeEnum {
    pk_string, pk_long
}

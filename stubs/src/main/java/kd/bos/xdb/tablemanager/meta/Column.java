// Stand-in for the platform class kd.bos.xdb.tablemanager.meta.Column: one column of a table.
package kd.bos.xdb.tablemanager.meta;

public class Column {

    private final String columnName;

    public Column(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}

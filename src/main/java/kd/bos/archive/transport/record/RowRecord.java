/*
 * Carries one row from reader to writer. The pk writers use its key and shard index, and the
 * column array keeps the size given at construction.
 */
package kd.bos.archive.transport.record;

/**
 * A row: its primary key, its columns and the shard index it comes from.
 */
public class RowRecord implements Record {

    private Object pk;
    private long index;
    private final Object[] columns;

    public RowRecord(int columnNumber) {
        this.columns = new Object[columnNumber];
    }

    public Object getPk() {
        return pk;
    }

    public void setPk(Object pk) {
        this.pk = pk;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    /**
     * i must be below the size given at construction, or the array access throws.
     */
    public void setColumn(int i, Object value) {
        columns[i] = value;
    }

    public Object[] getColumns() {
        return columns;
    }
}

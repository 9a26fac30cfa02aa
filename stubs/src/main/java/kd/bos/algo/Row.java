// Stand-in for the platform interface kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

public interface Row {

    /** The value of the column at the 0-based index. */
    Object get(int index);

    /** The value of the named column, the name compared ignoring case. */
    Object get(String field);
}

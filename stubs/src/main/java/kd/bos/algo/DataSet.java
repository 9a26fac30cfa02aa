// Stand-in for the platform interface kd.bos.algo.DataSet: query rows held in memory.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}

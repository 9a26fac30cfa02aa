// Stand-in for the platform class kd.bos.db.tx.TXHandle: a transaction scope; closing it does nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}

// Stand-in for the platform class kd.bos.db.tx.TX: statements run in autocommit, so a transaction scope is a no-op.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}

// Stand-in for the platform class kd.bos.xdb.temptable.pk.PKTempTableHint: signatures only; reached only on MySQL.
package kd.bos.xdb.temptable.pk;

public final class PKTempTableHint implements AutoCloseable {

    private PKTempTableHint() {
    }

    public static PKTempTableHint skip() {
        throw new UnsupportedOperationException("no MySQL database here");
    }

    @Override
    public void close() {
    }
}

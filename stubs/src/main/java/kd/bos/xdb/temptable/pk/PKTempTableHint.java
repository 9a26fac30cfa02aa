// Stand-in for the platform class kd.bos.xdb.temptable.pk.PKTempTableHint: a scope skipping the MySQL pk temp table; nothing to skip here.
package kd.bos.xdb.temptable.pk;

public final class PKTempTableHint implements AutoCloseable {

    private PKTempTableHint() {
    }

    public static PKTempTableHint skip() {
        return new PKTempTableHint();
    }

    @Override
    public void close() {
    }
}

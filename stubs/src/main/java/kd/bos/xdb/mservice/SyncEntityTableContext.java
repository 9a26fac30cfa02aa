// Stand-in for the platform class kd.bos.xdb.mservice.SyncEntityTableContext: set while entity tables are synchronised; nothing here sets it.
package kd.bos.xdb.mservice;

public final class SyncEntityTableContext {

    private static final ThreadLocal<SyncEntityTableContext> CURRENT = new ThreadLocal<>();

    private SyncEntityTableContext() {
    }

    public static SyncEntityTableContext get() {
        return CURRENT.get();
    }
}

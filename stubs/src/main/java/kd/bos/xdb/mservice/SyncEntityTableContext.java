// Stand-in for the platform class kd.bos.xdb.mservice.SyncEntityTableContext: set while entity tables are synchronised; nothing here sets it.
package kd.bos.xdb.mservice;

public final class SyncEntityTableContext {

    private SyncEntityTableContext() {
    }

    public static SyncEntityTableContext get() {
        return null;
    }
}

// Stand-in for the platform class kd.bos.xdb.service.ActionUtil: signatures only; reached only with sharding on.
package kd.bos.xdb.service;

import kd.bos.db.DBRoute;

public final class ActionUtil {

    private ActionUtil() {
    }

    public static void truncateTable(DBRoute route, String table) {
        throw new UnsupportedOperationException("XDB sharding is off");
    }
}

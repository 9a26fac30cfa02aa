// Stand-in for the platform class kd.bos.xdb.service.ActionUtil: table actions on a route.
package kd.bos.xdb.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class ActionUtil {

    private ActionUtil() {
    }

    public static void truncateTable(DBRoute route, String table) {
        DB.execute(route, "/*XDB:NO_SHARDING*/truncate table " + table);
    }
}

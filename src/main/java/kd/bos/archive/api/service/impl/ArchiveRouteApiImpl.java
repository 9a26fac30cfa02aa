/*
 * Moves every rule of a bill onto the archive database found by dbKey, then tells DBArchiveManager
 * to reload that bill's archive config.
 */
package kd.bos.archive.api.service.impl;

import kd.bos.archive.api.service.ArchiveRouteApi;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.DBArchiveManager;

public class ArchiveRouteApiImpl implements ArchiveRouteApi {

    private static final ArchiveRouteApiImpl instance = new ArchiveRouteApiImpl();

    public static ArchiveRouteApiImpl get() {
        return instance;
    }

    /**
     * Points every rule of the bill formId at the archive database whose dbKey is number; an
     * unknown number changes nothing.
     */
    public void syncArchiveRoute(String formId, String number) {
        Long databaseId = DB.query(DBRoute.base, "select fid from t_cbs_archi_database where fdatabase = ?", new Object[]{number},
                rs -> rs.next() ? rs.getLong(1) : null);
        if (databaseId == null) {
            return;
        }
        DB.execute(DBRoute.base, "update t_cbs_archi_config set fgroupid = ? where fentitynumber = ?", new Object[]{databaseId, formId});
        // The notice follows the update, so a reload it triggers finds the new fgroupid already
        // written.
        DBArchiveManager.get().notifyReloadArchiveConfig(formId);
    }
}

package kd.bos.archive.api.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.archive.api.dto.McDatabase;
import kd.bos.archive.api.service.ArchiveMcApi;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.MCArchive;

public class ArchiveMcApiImpl implements ArchiveMcApi {

    private static final ArchiveMcApiImpl instance = new ArchiveMcApiImpl();

    public static ArchiveMcApiImpl get() {
        return instance;
    }

    /**
     * The archive routes of the management centre that no archive database holds yet; key, the
     * dbKey of the database being edited, stays in the list though taken.
     */
    public List<McDatabase> findDatabase(String key) {
        Set<String> taken = DB.query(DBRoute.base, "select fdatabase from t_cbs_archi_database", new Object[0], rs -> {
            Set<String> ret = new HashSet<>();
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
            return ret;
        });
        List<McDatabase> ret = new ArrayList<>();
        for (String routeKey : MCArchive.getArchiveRoutes()) {
            if (routeKey.equals(key) || !taken.contains(routeKey)) {
                ret.add(new McDatabase(routeKey, routeKey));
            }
        }
        return ret;
    }
}

/*
 * Looks up and maintains t_cbs_archi_entity rows, which pair an entity number with an archive
 * route and keep a running archive count. Both lookups share the private load helper, which maps
 * only the first returned row and yields null when none matches. Inserts start a row with a count
 * given by the caller, and incArchiveCount later adds to that count by id.
 */
package kd.bos.archive.repository.impl;

import java.util.Date;

import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.id.ID;

public class ArchiveEntityRepositoryImpl implements ArchiveEntityRepository {

    public static final ArchiveEntityRepositoryImpl instance = new ArchiveEntityRepositoryImpl();

    private static final String SELECT = "select fid,fentitynumber,farchiveroute,farchivecount from t_cbs_archi_entity ";

    public ArchiveEntityEntity loadArchiveEntity(long id) {
        return load(SELECT + "where fid = ?", id);
    }

    public ArchiveEntityEntity loadArchiveEntity(String entitynumber, String archiveKey) {
        // When several rows share the entity number and route, order by fid makes the one with the
        // lowest fid the result.
        return load(SELECT + "where fentitynumber = ? and farchiveroute = ? order by fid", entitynumber, archiveKey);
    }

    private static ArchiveEntityEntity load(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            if (rs.next()) {
                ArchiveEntityEntity entityEntity = new ArchiveEntityEntity();
                entityEntity.setId(rs.getLong("fid"));
                entityEntity.setEntitynumber(rs.getString("fentitynumber"));
                entityEntity.setArchiveRoute(rs.getString("farchiveroute"));
                entityEntity.setArchivecount(rs.getLong("farchivecount"));
                return entityEntity;
            }
            return null;
        });
    }

    public void insertEntity(String entitynumber, String archiveKey, long count, ArchiveRouteType routeType) {
        Date now = new Date();
        DB.execute(DBRoute.base, "insert into t_cbs_archi_entity (fid,fentitynumber,farchiveroute,fdatabase_type,farchivecount,fcreatetime,fupdatetime)"
                        + " values (?,?,?,?,?,?,?)",
                new Object[]{ID.genLongId(), entitynumber, archiveKey, routeType == null ? null : routeType.getKey(), count, now, now});
    }

    public void incArchiveCount(long id, long cnt) {
        // The addition happens inside the update statement, so it doesn't depend on a count the
        // caller read earlier.
        DB.update(DBRoute.base, "update t_cbs_archi_entity set farchivecount = farchivecount + ?, fupdatetime = ? where fid = ?",
                new Object[]{cnt, new Date(), id});
    }
}

/*
 * Reads and inserts rows of t_cbs_archi_cross_info, each tying a task id to an entity number, a
 * task type and an archive route. Reads map each row to an ArchiveCrossInfoEntity and turn the
 * stored type key back into an enum with ArchiveTaskTypeEnum.from. Inserts stamp a generated id
 * and use one timestamp for both the create and update times.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class ArchiveCrossInfoRepositoryImpl implements ArchiveCrossInfoRepository {

    public static final ArchiveCrossInfoRepositoryImpl instance = new ArchiveCrossInfoRepositoryImpl();

    /**
     * The condition is appended verbatim after where, so params must hold one value per
     * placeholder in it, in order. A null condition returns every row, but params must still be
     * non-null because toArray is called on it.
     */
    public List<ArchiveCrossInfoEntity> loadCrossInfoList(String condition, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select fid,ftaskid,fentitynumber,ftasktype,farchiveroute from t_cbs_archi_cross_info ");
        if (condition != null) {
            sql.append(" where ").append(condition);
        }
        sql.append(" order by fid");
        return DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            List<ArchiveCrossInfoEntity> ret = new ArrayList<>(16);
            while (rs.next()) {
                ArchiveCrossInfoEntity crossInfoEntity = new ArchiveCrossInfoEntity();
                crossInfoEntity.setId(rs.getLong("fid"));
                crossInfoEntity.setTaskid(rs.getLong("ftaskid"));
                crossInfoEntity.setEntitynumber(rs.getString("fentitynumber"));
                crossInfoEntity.setTasktype(ArchiveTaskTypeEnum.from(rs.getString("ftasktype")));
                crossInfoEntity.setArchiveRoute(rs.getString("farchiveroute"));
                ret.add(crossInfoEntity);
            }
            return ret;
        });
    }

    public void insertCrossInfo(long taskId, String entitynumber, ArchiveTaskTypeEnum tasktype, String archiveRoute) {
        Date now = new Date();
        // The database type and clean status columns are always written as the literals "db" and
        // "0", whatever the task type.
        DB.execute(DBRoute.base, "insert into t_cbs_archi_cross_info (fid,ftaskid,fentitynumber,ftasktype,farchiveroute,fdatabase_type,fcleanstatus,"
                        + "fcreatetime,fupdatetime) values (?,?,?,?,?,?,?,?,?)",
                new Object[]{ID.genLongId(), taskId, entitynumber, tasktype.getKey(), archiveRoute, "db", "0", now, now});
    }
}

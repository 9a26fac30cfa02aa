/*
 * Stores and reads the per-entity detail rows of the archive setup in the base database. The
 * two-argument loadDetailList is the shared reader, and the entity-number overload feeds it a
 * parameterised condition. countDetail and deleteDetail work on the same entity-number key, and
 * insertDetail writes a batch with freshly generated ids and timestamps. wrapSQL adds the
 * no-sharding hint and the dialect marker to a statement.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveDetailEntity;
import kd.bos.archive.repository.ArchiveDetailRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.hint.NoShardingHint;

public class ArchiveDetailRepositoryImpl implements ArchiveDetailRepository {

    /**
     * Shared instance returned by ArchiveDetailRepository.get().
     */
    public static final ArchiveDetailRepositoryImpl instance = new ArchiveDetailRepositoryImpl();

    /**
     * condition is appended after where, and its ? placeholders are filled from paramList in
     * order; paramList must not be null even when condition is, since its toArray is called. Rows
     * come back sorted by entity number, then by level.
     */
    public List<ArchiveDetailEntity> loadDetailList(String condition, List<Object> paramList) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append(" fid,fname,fentitynumber,ftablename,fjoinfield,fparentfield,fparenttable,fcreatetime,fupdatetime,fatrribute,fpkfield,flogictablename,fprimarykey,flevel");
        sql.append(" from t_cbs_archi_detail ");
        if (condition != null) {
            sql.append(" where ")
                    .append(condition);
        }
        sql.append(" order by fentitynumber,flevel");
        // The select is sent with the no-sharding hint but without the dialect marker.
        return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql.toString()), paramList.toArray(), rs -> {
            List<ArchiveDetailEntity> ret = new ArrayList<>(100);
            while (rs.next()) {
                ArchiveDetailEntity detailEntity = new ArchiveDetailEntity();
                detailEntity.setId(rs.getLong("fid"));
                detailEntity.setName(rs.getString("fname"));
                detailEntity.setEntitynumber(rs.getString("fentitynumber"));
                detailEntity.setTablename(rs.getString("ftablename"));
                detailEntity.setJoinfield(rs.getString("fjoinfield"));
                detailEntity.setParentfield(rs.getString("fparentfield"));
                detailEntity.setParenttable(rs.getString("fparenttable"));
                detailEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
                detailEntity.setUpdatetime(rs.getTimestamp("fupdatetime"));
                detailEntity.setAtrribute(rs.getString("fatrribute"));
                detailEntity.setPkfield(rs.getString("fpkfield"));
                detailEntity.setLogictablename(rs.getString("flogictablename"));
                detailEntity.setPrimarykey(rs.getString("fprimarykey"));
                detailEntity.setLevel(rs.getInt("flevel"));
                ret.add(detailEntity);
            }
            return ret;
        });
    }

    public List<ArchiveDetailEntity> loadDetailList(String entityNumber) {
        String condition = " fentitynumber = ? ";
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(entityNumber);
        return loadDetailList(condition, paramList);
    }

    public long countDetail(String entityNumber) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(*) from t_cbs_archi_detail ");
        sql.append(" where fentitynumber = ? ");
        // Returns the count from the single aggregate row, or 0 if no row is read.
        return DB.query(DBRoute.base, sql.toString(), new Object[]{entityNumber}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
    }

    public void deleteDetail(String entityNumber) {
        StringBuilder sql = new StringBuilder();
        sql.append(" delete from t_cbs_archi_detail ");
        sql.append(" where fentitynumber = ? ");
        DB.execute(DBRoute.base, sql.toString(), new Object[]{entityNumber});
    }

    /**
     * Each row gets a new id from ID.genLongId, so any id already set on the entity is ignored;
     * fcreatetime and fupdatetime both take the time of insertion.
     */
    public void insertDetail(List<ArchiveDetailEntity> detailEntityList) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into t_cbs_archi_detail (");
        sql.append(" fid,fname,fentitynumber,ftablename,fjoinfield,fparentfield,fparenttable,fcreatetime,fupdatetime,fatrribute,fpkfield,flogictablename,fprimarykey,flevel ");
        sql.append(" )values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        List<Object[]> paramList = new ArrayList<>(detailEntityList.size());
        for (int i = 0; i < detailEntityList.size(); i++) {
            List<Object> obj = new ArrayList<>(12);
            // Values are added in the same order as the fourteen columns of the insert statement,
            // starting with the generated id.
            obj.add(ID.genLongId());
            ArchiveDetailEntity detailEntity = detailEntityList.get(i);
            obj.add(detailEntity.getName());
            obj.add(detailEntity.getEntitynumber());
            obj.add(detailEntity.getTablename());
            obj.add(detailEntity.getJoinfield());
            obj.add(detailEntity.getParentfield());
            obj.add(detailEntity.getParenttable());
            // Two separate Date objects are used, so the create and update times can differ by a
            // few milliseconds.
            obj.add(new Date());
            obj.add(new Date());
            obj.add(detailEntity.getAtrribute());
            obj.add(detailEntity.getPkfield());
            obj.add(detailEntity.getLogictablename());
            obj.add(detailEntity.getPrimarykey());
            obj.add(detailEntity.getLevel());
            paramList.add(obj.toArray());
        }
        DB.executeBatch(DBRoute.base, wrapSQL(sql.toString(), true, true), paramList);
    }

    public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
        if (noSharding) {
            sql = NoShardingHint.genNoShardingSQL(sql);
        }
        if (dialect) {
            sql = "/*dialect*/" + sql;
        }
        return sql;
    }
}

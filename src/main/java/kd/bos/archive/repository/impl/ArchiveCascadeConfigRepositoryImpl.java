/*
 * Reads cascade archive nodes from t_cbs_archi_cascade on the base route. A single query joins
 * each node to its parent row, so the parent's number comes back beside the child's.
 * loadCascadeConfig filters on the node's own number, and loadCascadeChildConfig filters on the
 * parent's number to get direct children.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveCascadeConfigRepositoryImpl implements ArchiveCascadeConfigRepository {

    public static final ArchiveCascadeConfigRepositoryImpl instance = new ArchiveCascadeConfigRepositoryImpl();

    /**
     * The left join keeps nodes without a parent row; their parent number reads null, which makes
     * isRoot true.
     */
    private static final String SELECT = "select c.fnumber,p.fnumber as fparentnumber,c.fjoinfield from t_cbs_archi_cascade c"
            + " left join t_cbs_archi_cascade p on c.fparentid = p.fid ";

    public ArchiveCascadeConfigEntity loadCascadeConfig(String entitynumber) {
        // If several rows share the number, ordering by fid makes this return the one with the
        // smallest fid.
        List<ArchiveCascadeConfigEntity> ret = load(SELECT + "where c.fnumber = ? order by c.fid", entitynumber);
        return ret.isEmpty() ? null : ret.get(0);
    }

    public List<ArchiveCascadeConfigEntity> loadCascadeChildConfig(String entitynumber) {
        return load(SELECT + "where p.fnumber = ? order by c.fid", entitynumber);
    }

    private static List<ArchiveCascadeConfigEntity> load(String sql, String entitynumber) {
        // The entity number is bound as a parameter. The callback always builds a list, so no
        // match gives an empty list rather than null.
        return DB.query(DBRoute.base, sql, new Object[]{entitynumber}, rs -> {
            List<ArchiveCascadeConfigEntity> ret = new ArrayList<>(4);
            while (rs.next()) {
                // Only the three columns are filled; the parent node link is left unset.
                ArchiveCascadeConfigEntity cascadeConfigEntity = new ArchiveCascadeConfigEntity();
                cascadeConfigEntity.setEntitynumber(rs.getString("fnumber"));
                cascadeConfigEntity.setParentnumber(rs.getString("fparentnumber"));
                cascadeConfigEntity.setJoinfield(rs.getString("fjoinfield"));
                ret.add(cascadeConfigEntity);
            }
            return ret;
        });
    }
}

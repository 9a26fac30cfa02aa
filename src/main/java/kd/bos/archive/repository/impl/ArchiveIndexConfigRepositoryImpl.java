/*
 * Reads the index configuration for one entity number from t_cbs_archi_index_config. The
 * comma-separated findices text becomes an array of property names on an ArchiveIndexConfigEntity.
 */
package kd.bos.archive.repository.impl;

import java.util.Arrays;

import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveIndexConfigRepositoryImpl implements ArchiveIndexConfigRepository {

    public static final ArchiveIndexConfigRepositoryImpl instance = new ArchiveIndexConfigRepositoryImpl();

    /**
     * The stored property names are comma-separated; blanks are dropped.
     */
    public ArchiveIndexConfigEntity loadIndexConfig(String entitynumber) {
        // Only the row with the lowest fid is used. No row gives null, while a row with null
        // findices gives an entity whose indices were never set.
        return DB.query(DBRoute.base, "select findices from t_cbs_archi_index_config where fentitynumber = ? order by fid",
                new Object[]{entitynumber}, rs -> {
                    if (rs.next()) {
                        ArchiveIndexConfigEntity indexConfigEntity = new ArchiveIndexConfigEntity();
                        String indices = rs.getString("findices");
                        if (indices != null) {
                            // For example " a,,b " splits into " a", "" and "b ", and becomes
                            // ["a", "b"].
                            indexConfigEntity.setIndicesProperties(Arrays.stream(indices.split(","))
                                    .map(String::trim).filter(p -> !p.isEmpty()).toArray(String[]::new));
                        }
                        return indexConfigEntity;
                    }
                    return null;
                });
    }
}

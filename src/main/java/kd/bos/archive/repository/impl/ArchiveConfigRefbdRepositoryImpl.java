/*
 * Reads ftimeattr from t_cbs_archi_config_refbd on the base route for a rule id and an entity
 * number.
 */
package kd.bos.archive.repository.impl;

import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveConfigRefbdRepositoryImpl implements ArchiveConfigRefbdRepository {

    public static final ArchiveConfigRefbdRepositoryImpl instance = new ArchiveConfigRefbdRepositoryImpl();

    public String getTimeAttr(long configId, String entityNumber) {
        // Takes only the first row the query yields and returns null when there is none.
        return DB.query(DBRoute.base, "select ftimeattr from t_cbs_archi_config_refbd where fconfigid = ? and fnumber = ?",
                new Object[]{configId, entityNumber}, rs -> rs.next() ? rs.getString(1) : null);
    }
}

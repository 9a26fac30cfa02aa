/*
 * Creates, reads, renames and deletes archive database rows in t_cbs_archi_database on the base
 * route. Every add overload ends in the LocaleString variant, which takes the id from
 * ID.genLongId, stores the current-locale text of the name and returns the object it inserted
 * without reading it back. Reads share one mapper over the same four columns, and localeValue is
 * also used by the schedule service.
 */
package kd.bos.archive.api.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.service.ArchiveDatabaseApi;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class ArchiveDatabaseApiImpl implements ArchiveDatabaseApi {

    /**
     * Single shared instance; the class holds no state, so callers reach it through get.
     */
    private static final ArchiveDatabaseApiImpl instance = new ArchiveDatabaseApiImpl();

    private static final String SELECT = "select fid,fname,fdatabase,fdescription from t_cbs_archi_database";

    public static ArchiveDatabaseApiImpl get() {
        return instance;
    }

    public ArchiveDatabase add(String name, String dbKey, String desc) {
        return add(new LocaleString(name), dbKey, desc);
    }

    public ArchiveDatabase add(String name, String dbKey) {
        return add(name, dbKey, null);
    }

    /**
     * The archive route is the dbKey itself, with no logic suffix.
     */
    public ArchiveDatabase add(LocaleString name, String dbKey, String desc) {
        ArchiveDatabase database = new ArchiveDatabase(ID.genLongId(), localeValue(name), dbKey, desc);
        // The key is written twice, into fdatabase and farchiveroute, and fdatabase_type is always
        // db for rows added here.
        DB.execute(DBRoute.base, "insert into t_cbs_archi_database(fid,fname,fdatabase,farchiveroute,fdatabase_type,fdescription) values(?,?,?,?,?,?)",
                new Object[]{database.getId(), database.getName(), dbKey, dbKey, "db", desc});
        return database;
    }

    public ArchiveDatabase add(LocaleString name, String dbKey) {
        return add(name, dbKey, null);
    }

    public List<ArchiveDatabase> findAll() {
        return query(SELECT + " order by fid", new Object[0]);
    }

    public ArchiveDatabase find(long id) {
        List<ArchiveDatabase> list = query(SELECT + " where fid = ?", new Object[]{id});
        // An id with no row gives null rather than an exception.
        return list.isEmpty() ? null : list.get(0);
    }

    public void delete(long id) {
        // Rules that point at this row through fgroupid are left as they are.
        DB.execute(DBRoute.base, "delete from t_cbs_archi_database where fid = ?", new Object[]{id});
    }

    public void updateName(long id, String name) {
        updateName(id, new LocaleString(name));
    }

    public void updateName(long id, LocaleString name) {
        DB.execute(DBRoute.base, "update t_cbs_archi_database set fname = ? where fid = ?", new Object[]{localeValue(name), id});
    }

    static String localeValue(LocaleString name) {
        // A null name stays null, so the column is written as SQL NULL.
        return name == null ? null : name.getLocaleValue();
    }

    private List<ArchiveDatabase> query(String sql, Object[] params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<ArchiveDatabase> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(new ArchiveDatabase(rs.getLong("fid"), rs.getString("fname"), rs.getString("fdatabase"), rs.getString("fdescription")));
            }
            return ret;
        });
    }
}

/*
 * Manages archive rules as rows of t_cbs_archi_config, with basedata entries in
 * t_cbs_archi_config_refbd and schedule links in t_cbs_archi_scheduleentry, all on the base route.
 * Writes build the condition through condition, and query reads it back under the same filter-type
 * key, so the two must stay in step. SELECT and query are package-visible so that the schedule
 * service can load a schedule's rules with the same mapping and database join.
 */
package kd.bos.archive.api.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.archive.api.dto.ArchiveBasedata;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.service.ArchiveRuleApi;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * A rule is a t_cbs_archi_config row; its filterCondDesc is kept in fcondition under the rule's
 * filter-type key, where the task configuration reads it.
 */
public class ArchiveRuleApiImpl implements ArchiveRuleApi {

    private static final ArchiveRuleApiImpl instance = new ArchiveRuleApiImpl();

    /**
     * The left join keeps rules that point at no archive database. The p columns are aliased so
     * they don't clash with the rule's own fid and fname.
     */
    static final String SELECT = "select c.fid,c.fname,c.fentitynumber,c.ffiltertype,c.fcondition,c.fenable"
            + ",p.fid as fdbid,p.fname as fdbname,p.fdatabase,p.fdescription"
            + " from t_cbs_archi_config c left join t_cbs_archi_database p on c.fgroupid = p.fid";

    public static ArchiveRuleApiImpl get() {
        return instance;
    }

    public ArchiveRule addByCustom(String ruleName, ArchiveDatabase archiveDB, String filterCondDesc) {
        return add(ruleName, null, ArchiveConfigFilterTypeEnum.CUSTOM, archiveDB, filterCondDesc);
    }

    public ArchiveRule addByBill(String entityName, ArchiveDatabase archiveDB, String filterCondDesc) {
        // A bill rule is named after its entity, so name, number and entity number all hold
        // entityName. A custom rule has a null entity number.
        return add(entityName, entityName, ArchiveConfigFilterTypeEnum.BILL, archiveDB, filterCondDesc);
    }

    /**
     * Builds the returned rule in memory and inserts the matching row. The rule is always enabled,
     * the moving type is ARCHIVE, and the name doubles as fnumber.
     */
    private ArchiveRule add(String name, String entityName, ArchiveConfigFilterTypeEnum filterType, ArchiveDatabase archiveDB, String filterCondDesc) {
        ArchiveRule rule = new ArchiveRule();
        rule.setId(ID.genLongId());
        rule.setName(name);
        rule.setEntityName(entityName);
        rule.setFilterType(filterType);
        rule.setArchiveDatabase(archiveDB);
        rule.setFilterCondDesc(filterCondDesc);
        rule.setEnable(true);
        DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid,fname,fnumber,fentitynumber,ffiltertype,fmovingtype,fcondition,fgroupid,fenable)"
                + " values(?,?,?,?,?,?,?,?,?)", new Object[]{rule.getId(), name, name, entityName, filterType.getKey(),
                ArchiveConfigMovingTypeEnum.ARCHIVE.getKey(), condition(filterType, filterCondDesc), databaseId(archiveDB), Boolean.TRUE});
        return rule;
    }

    public List<ArchiveRule> findAll() {
        return query(SELECT + " order by c.fid", new Object[0]);
    }

    public ArchiveRule find(long id) {
        List<ArchiveRule> list = query(SELECT + " where c.fid = ?", new Object[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateByCustom(long id, ArchiveDatabase archiveDB, String filterCondDesc) {
        // The database is changed first and stays changed even if the rule is of the other filter
        // type, because that check applies only to the condition.
        updateArchiveDatabase(id, archiveDB);
        updateByCustom(id, filterCondDesc);
    }

    public void updateByCustom(long id, String filterCondDesc) {
        updateCondition(id, ArchiveConfigFilterTypeEnum.CUSTOM, filterCondDesc);
    }

    public void updateByBill(long id, ArchiveDatabase archiveDB, String filterCondDesc) {
        updateArchiveDatabase(id, archiveDB);
        updateByBill(id, filterCondDesc);
    }

    public void updateByBill(long id, String filterCondDesc) {
        updateCondition(id, ArchiveConfigFilterTypeEnum.BILL, filterCondDesc);
    }

    private void updateCondition(long id, ArchiveConfigFilterTypeEnum filterType, String filterCondDesc) {
        // The filter type is part of the where clause, so updateByBill on a custom rule, or the
        // reverse, matches no row and changes nothing.
        DB.execute(DBRoute.base, "update t_cbs_archi_config set fcondition = ? where fid = ? and ffiltertype = ?",
                new Object[]{condition(filterType, filterCondDesc), id, filterType.getKey()});
    }

    public void updateArchiveDatabase(long id, ArchiveDatabase archiveDatabase) {
        // A null database writes NULL to fgroupid, which detaches the rule.
        DB.execute(DBRoute.base, "update t_cbs_archi_config set fgroupid = ? where fid = ?", new Object[]{databaseId(archiveDatabase), id});
    }

    public void enable(long id) {
        setEnable(id, Boolean.TRUE);
    }

    public void disable(long id) {
        setEnable(id, Boolean.FALSE);
    }

    private void setEnable(long id, Boolean enable) {
        DB.execute(DBRoute.base, "update t_cbs_archi_config set fenable = ? where fid = ?", new Object[]{enable, id});
    }

    public void delete(long id) {
        // The rule row, its basedata entries and its schedule entries go in three separate
        // statements, so schedules stop listing the rule.
        Object[] params = {id};
        DB.execute(DBRoute.base, "delete from t_cbs_archi_config where fid = ?", params);
        DB.execute(DBRoute.base, "delete from t_cbs_archi_config_refbd where fconfigid = ?", params);
        DB.execute(DBRoute.base, "delete from t_cbs_archi_scheduleentry where fconfigid = ?", params);
    }

    /**
     * Entries are equal by number, so a number already under the rule is not added again.
     */
    public void addBasedata(long id, ArchiveBasedata archiveBasedata) {
        // A repeated number with a different time attribute is dropped here; updateBasedata is
        // what changes the attribute of an existing entry.
        if (!existsBasedata(id, archiveBasedata.getNumber())) {
            DB.execute(DBRoute.base, "insert into t_cbs_archi_config_refbd(fentryid,fconfigid,fnumber,ftimeattr) values(?,?,?,?)",
                    new Object[]{ID.genLongId(), id, archiveBasedata.getNumber(), archiveBasedata.getTimeAttr()});
        }
    }

    public void deleteBasedata(long id, String number) {
        DB.execute(DBRoute.base, "delete from t_cbs_archi_config_refbd where fconfigid = ? and fnumber = ?", new Object[]{id, number});
    }

    public void updateBasedata(long id, ArchiveBasedata archiveBasedata) {
        // Matches by rule and number, so an unknown number updates nothing.
        DB.execute(DBRoute.base, "update t_cbs_archi_config_refbd set ftimeattr = ? where fconfigid = ? and fnumber = ?",
                new Object[]{archiveBasedata.getTimeAttr(), id, archiveBasedata.getNumber()});
    }

    public boolean existsBasedata(long id, String number) {
        // count(*) always returns one row, so the check comes down to whether that count is above
        // zero.
        return DB.query(DBRoute.base, "select count(*) from t_cbs_archi_config_refbd where fconfigid = ? and fnumber = ?",
                new Object[]{id, number}, rs -> rs.next() && rs.getLong(1) > 0);
    }

    public List<ArchiveBasedata> findAllBasedata(long id) {
        // Entries come back in fentryid order, each read as number and then time attribute.
        return DB.query(DBRoute.base, "select fnumber,ftimeattr from t_cbs_archi_config_refbd where fconfigid = ? order by fentryid",
                new Object[]{id}, rs -> {
                    List<ArchiveBasedata> ret = new ArrayList<>();
                    while (rs.next()) {
                        ret.add(new ArchiveBasedata(rs.getString(1), rs.getString(2)));
                    }
                    return ret;
                });
    }

    private static String condition(ArchiveConfigFilterTypeEnum filterType, String filterCondDesc) {
        JSONObject condition = new JSONObject();
        // Gives one JSON object keyed by filterType.getKey(). fastjson leaves out null values by
        // default, so a null text is stored as {} and reads back as null.
        condition.put(filterType.getKey(), filterCondDesc);
        return condition.toJSONString();
    }

    private static Long databaseId(ArchiveDatabase archiveDB) {
        // Lets callers pass no database, in which case NULL is stored in fgroupid.
        return archiveDB == null ? null : archiveDB.getId();
    }

    static List<ArchiveRule> query(String sql, Object[] params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<ArchiveRule> ret = new ArrayList<>();
            while (rs.next()) {
                ArchiveRule rule = new ArchiveRule();
                rule.setId(rs.getLong("fid"));
                rule.setName(rs.getString("fname"));
                rule.setEntityName(rs.getString("fentitynumber"));
                // When from gives null, or the condition is null, filterCondDesc stays null.
                ArchiveConfigFilterTypeEnum filterType = ArchiveConfigFilterTypeEnum.from(rs.getString("ffiltertype"));
                rule.setFilterType(filterType);
                String condition = rs.getString("fcondition");
                if (filterType != null && condition != null) {
                    rule.setFilterCondDesc(JSONObject.parseObject(condition).getString(filterType.getKey()));
                }
                rule.setEnable(rs.getBoolean("fenable"));
                // fdbid is checked with getObject because getLong would turn a missing join into 0
                // and build a database with id 0.
                if (rs.getObject("fdbid") != null) {
                    rule.setArchiveDatabase(new ArchiveDatabase(rs.getLong("fdbid"), rs.getString("fdbname"), rs.getString("fdatabase"), rs.getString("fdescription")));
                }
                ret.add(rule);
            }
            return ret;
        });
    }
}

/*
 * Reads archive configuration rows from the base database and maps them into ArchiveConfigEntity
 * objects. loadConfigList is the shared query that joins each config to its archive database
 * group, and both loadConfig overloads narrow it with a where clause and keep only the first hit.
 * loadConfigToSync and loadScheduleConfigList run their own queries, which read the region and
 * target type columns instead of the route ones. One instance is shared through the instance
 * field.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.util.StringUtils;

public class ArchiveConfigRepositoryImpl implements ArchiveConfigRepository, ArchiveLogable {

    /**
     * Shared instance returned by ArchiveConfigRepository.get(); the class holds no other fields,
     * so one object serves every caller.
     */
    public static final ArchiveConfigRepositoryImpl instance = new ArchiveConfigRepositoryImpl();

    /**
     * condition is raw SQL appended after where and must use the c and p aliases; a null condition
     * returns every configuration. The left join keeps configs with no matching database group,
     * and their route columns then come back null.
     */
    public List<ArchiveConfigEntity> loadConfigList(String condition) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append(" c.fid,c.fentitynumber,c.fcondition,c.ffiltertype,c.farchiveplugin,c.fmovingtype ");
        sql.append(" ,p.fdatabase,p.farchiveroute,p.fdatabase_type ");
        sql.append(" from t_cbs_archi_config c left join t_cbs_archi_database p on c.fgroupid = p.fid");
        if (condition != null) {
            sql.append(" where ")
                    .append(condition);
        }
        return DB.query(DBRoute.base, sql.toString(), rs -> {
            List<ArchiveConfigEntity> ret = new ArrayList<>(100);
            while (rs.next()) {
                ArchiveConfigEntity configEntity = new ArchiveConfigEntity();
                configEntity.setId(rs.getLong("fid"));
                configEntity.setEntitynumber(rs.getString("fentitynumber"));
                configEntity.setCondition(rs.getString("fcondition"));
                configEntity.setArchivePlugin(rs.getString("farchiveplugin"));
                configEntity.setFilterType(ArchiveConfigFilterTypeEnum.from(rs.getString("ffiltertype")));
                ArchiveConfigMovingTypeEnum fmovingtype = ArchiveConfigMovingTypeEnum.from(rs.getString("fmovingtype"));
                configEntity.setMovingType(fmovingtype);
                // Archive route and route type are set only when the moving type is not CLEAR and
                // a route name exists; for example, a CLEAR config, or one whose group row is
                // missing, keeps both unset.
                if (ArchiveConfigMovingTypeEnum.CLEAR != fmovingtype && StringUtils.isNotEmpty(rs.getString("farchiveroute"))) {
                    configEntity.setArchiveRoute(rs.getString("farchiveroute"));
                    configEntity.setRouteType(ArchiveRouteType.from(rs.getString("fdatabase_type")));
                }
                ret.add(configEntity);
            }
            return ret;
        });
    }

    /**
     * Looks up one config by id without the database join, so the route fields stay unset while
     * region and target type are filled; returns null when the id has no row.
     */
    public ArchiveConfigEntity loadConfigToSync(long configId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append(" fid,fentitynumber,fcondition,ffiltertype,farchiveplugin,fmovingtype ");
        sql.append(" ,fregion,ftarget_type ");
        sql.append(" from t_cbs_archi_config ");
        sql.append(" where ").append(" fid = ? ");
        return DB.query(DBRoute.base, sql.toString(), new Object[]{configId}, rs -> {
            if (rs.next()) {
                ArchiveConfigEntity configEntity = new ArchiveConfigEntity();
                configEntity.setId(rs.getLong("fid"));
                configEntity.setEntitynumber(rs.getString("fentitynumber"));
                configEntity.setCondition(rs.getString("fcondition"));
                configEntity.setArchivePlugin(rs.getString("farchiveplugin"));
                configEntity.setFilterType(ArchiveConfigFilterTypeEnum.from(rs.getString("ffiltertype")));
                ArchiveConfigMovingTypeEnum fmovingtype = ArchiveConfigMovingTypeEnum.from(rs.getString("fmovingtype"));
                configEntity.setMovingType(fmovingtype);
                configEntity.setRegion(rs.getString("fregion"));
                configEntity.setTargetType(rs.getString("ftarget_type"));
                return configEntity;
            }
            return null;
        });
    }

    /**
     * Filters the shared query by c.fid and returns the first match, or null when there is none.
     */
    public ArchiveConfigEntity loadConfig(long configId) {
        String condition = " c.fid = " + configId;
        List<ArchiveConfigEntity> ret = loadConfigList(condition);
        return ret.isEmpty() ? null : ret.get(0);
    }

    public ArchiveConfigEntity loadConfig(String entityNumber) {
        // 单引号转义，防止SQL注入
        String condition = " c.fentitynumber = '" + String.valueOf(entityNumber).replace("'", "''") + "'";
        List<ArchiveConfigEntity> ret = loadConfigList(condition);
        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Returns the enabled configs linked to one schedule entry, matched on that entry's fid, with
     * the SQL wrapped for dialect and no sharding.
     */
    public List<ArchiveConfigEntity> loadScheduleConfigList(long scheduleId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select a.fid as fconfigid, a.fentitynumber, a.ffiltertype,a.fmovingtype,a.ftarget_type ");
        sql.append(" from t_cbs_archi_config a inner join t_cbs_archi_scheduleentry b on a.fid = b.fconfigid");
        sql.append(" where b.fid = ? and a.fenable=? ");
        return DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{scheduleId, Boolean.TRUE}, rs -> {
            List<ArchiveConfigEntity> list = new ArrayList<>(16);
            while (rs.next()) {
                ArchiveConfigEntity obj = new ArchiveConfigEntity();
                // Columns are read by position, so the select list above must keep the order id,
                // entity number, filter type, moving type, target type.
                obj.setId(rs.getLong(1));
                obj.setEntitynumber(rs.getString(2));
                // When the column is null, filter type falls back to BILL and, on the next line,
                // moving type falls back to ARCHIVE.
                obj.setFilterType(null != rs.getString(3) ? ArchiveConfigFilterTypeEnum.from(rs.getString(3)) : ArchiveConfigFilterTypeEnum.BILL);
                obj.setMovingType(null != rs.getString(4) ? ArchiveConfigMovingTypeEnum.from(rs.getString(4)) : ArchiveConfigMovingTypeEnum.ARCHIVE);
                obj.setTargetType(rs.getString(5));
                list.add(obj);
            }
            return list;
        });
    }
}

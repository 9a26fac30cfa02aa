/*
 * Static helpers for the archive service: building and wrapping SQL text, parsing an archive
 * plan's stored filter into a QFilter through ArchiveReflectUtil, reading cascade-archive records,
 * resolving primary-key details, running work inline or on a one-thread pool, and deriving index
 * definitions from entity properties. The methods share no mutable state; each reads metadata
 * through ORM or its arguments, and most failures from called code are rethrown through
 * ExceptionUtil.wrap.
 */
package kd.bos.archive;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.service.parallel.ArchiveThreadPool;
import kd.bos.archive.task.config.ArchiveFieldType;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.temptable.pk.PKTempTableHint;
import kd.bos.xdb.util.Threads;

public final class ArchiveUtil implements ArchiveConstant, ArchiveLogable {

    /**
     * <p>wrap sql with tags
     * <p>
     * SQL语句包装标签
     */
    public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
        if (noSharding) {
            sql = NoShardingHint.genNoShardingSQL( sql);
        }
        if (dialect) {
            sql = "/*dialect*/" + sql;
        }
        return sql;
    }

    /**
     * <p>join array element by delim character as parameter
     * <p>
     * 字符串数组拼接
     */
    public static String joinArray(String[] array, String delim) {
        // The delimiter is written only between elements: {"a","b","c"} with "," gives "a,b,c",
        // and a one-element array gives that element unchanged.
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = array.length; i < n; i++) {
            if (i > 0) {
                sb.append(delim);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * <p>
     * 去除包含在引号中的兼容模式SQL表名
     * <p>
     * Unpack the table/field name in compatibility mode
     *
     * @see ArchiveConstant
     */
    public static String unWrapSQLTableName(String name) {
        // The name must be non-empty, as its first character is read straight away; only a leading
        // single quote, double quote or backtick starts unwrapping.
        char ch = name.charAt(0);
        if (ch == '\'' || ch == '\"' || ch == '`') {
            // The last character must match the opening one: `t_a` becomes t_a, while a name that
            // opens with a quote but ends otherwise is rejected with IllegalArgumentException.
            if (name.charAt(name.length() - 1) == ch) {
                return name.substring(1, name.length() - 1);
            } else {
                throw new IllegalArgumentException(BosRes.get("bos-archive", "ArchiveName_0", "Irregular name:{0}", new Object[]{name}));
            }
        }

        return name;
    }

    public static String getCondition(ArchiveConfigEntity configEntity) {
        // The stored condition is a JSON object holding filter text keyed by filter type; the
        // entry for the plan's current filter type is returned, or null when that key is absent.
        String filterType = configEntity.getFilterType().getKey();
        String condition = configEntity.getCondition();
        JSONObject jsonObject = JSONObject.parseObject(condition);
        return jsonObject.getString(filterType);

    }

    /**
     * <p>
     * 根据归档方案返回filter
     * <p>
     * Return filter according to archiving plan
     *
     * @param configEntity 归档配置
     * @return 归档配置的filter
     */
    public static QFilter parse2QFilter(ArchiveConfigEntity configEntity) {
        return ArchiveReflectUtil.parse2QFilter(configEntity.getEntitynumber(), getCondition(configEntity));
    }

    /**
     * <p>
     * 判断当前单据是否为级联归档根对象
     * <p>
     * Check whether the current bill is the root object of cascade archive or not
     *
     * @param number 单据编码
     */
    public static boolean isCascadeRootBill(String number) {
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject dynamicObject = ORM.create().queryOne("bos_cbs_archi_cascade", new QFilter[]{numberFilter});
        // A root bill has a cascade record with no parent; a number with no record at all yields
        // false.
        return Objects.nonNull(dynamicObject) && Objects.isNull(dynamicObject.getDynamicObject("parent"));
    }

    /**
     * <p>
     * 判断当前单据是否为级联归档下游对象
     * <p>如果当前单据不属于任何级联归档配置，也是false</p>
     *
     * @param number 单据编码
     */
    public static boolean isCascadeChildBill(String number) {
        ArchiveCascadeConfigEntity archiveCascadeConfigEntity = ArchiveCascadeConfigRepository.get().loadCascadeConfig(number);
        // True only when a cascade config exists and names a non-empty parent number.
        return Objects.nonNull(archiveCascadeConfigEntity) && !StringUtils.isEmpty(archiveCascadeConfigEntity.getParentnumber());
    }

    /**
     * <p>
     * 根据根对象编码收集级联归档的实体类型
     * <p>
     * Collect entity types according to root number of cascade archive
     *
     * @param entityNumber 根对象编码
     */
    public static void collectDataEntityType(String entityNumber, List<IDataEntityType> dataEntityTypes) {
        // The trailing % makes this a prefix match on longnumber, so the root's own record and
        // every record whose long number starts with it are returned; each record's number is
        // resolved to its entity type and appended to the caller's list.
        QFilter numberFilter = new QFilter("longnumber", "like", entityNumber + "%");
        ORM orm = ORM.create();
        DynamicObjectCollection dynamicObjects = orm.query("bos_cbs_archi_cascade", new QFilter[]{numberFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            IDataEntityType dt = orm.getDataEntityType((String) dynamicObject.get("number"));
            dataEntityTypes.add(dt);
        }
    }

    /**
     * <p>
     * Return primary key according to ArchiveConfig
     * <p>
     * 根据ArchiveConfig实体，查询实体主键
     */
    @Deprecated
    public static String getPkField(ArchiveConfig key) {
        String pkField;
        // Two table configurations use fixed key columns, FID and FEntryId; any other config takes
        // the alias of its entity's primary key, looked up by config name.
        if (ArchiveConfigUtil.isTcTableDBConfig(key)) {
            pkField = "FID";
        } else if (ArchiveConfigUtil.isWbTableDBConfig(key)) {
            pkField = "FEntryId";
        } else {
            pkField = ORM.create().getDataEntityType(key.getName()).getPrimaryKey().getAlias();
        }

        return pkField;
    }

    /**
     * <p>
     * 根据日志输出状态，设置是否打印日志
     * <p>
     * Set whether to print logs based on log output status
     *
     * @param logStr log message
     */
    public static void logInfo(String logStr) {
        // Info messages are handed to the logger when info level is enabled or the service config
        // switches archive logging on.
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
            log.info(logStr);
        }
    }

    public static void logError(String error, Throwable e) {
        log.error(error, e);
    }

    /**
     * <p>数据更新，如果是mysql类型数据库添加跳过判pk 关闭临时表的hint</p>
     */
    public static void wrapSqlBuilderExecute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
        DBType dbType = DB.getDBType(dbRoute);
        // On MySQL the statement runs inside a skip hint for the primary-key temp table, and
        // try-with-resources closes the hint even if execution throws; other databases execute
        // without it.
        if(dbType == DBType.MySQL) {
            try(PKTempTableHint hint = PKTempTableHint.skip()){
                DB.execute(dbRoute, sqlBuilder);
            }
        } else {
            DB.execute(dbRoute, sqlBuilder);
        }

    }


    public static PkTypeEnum getPkTypeEnum(String entitynumber) {
        ISimpleProperty property = ORM.create().getDataEntityType(entitynumber).getPrimaryKey();
        PkTypeEnum type = null;
        // Only a String primary key maps to pk_string; any other property type, such as Long, is
        // treated as pk_long.
        if(property.getPropertyType() == String.class) {
            type = PkTypeEnum.pk_string;
        } else {
            type = PkTypeEnum.pk_long;
        }
        return type;
    }

    /**
     * <p>根据标志决定是否使用新的线程执行</p>
     * <p>
     * Use a new thread or run directly depending on the flag
     *
     * @param isNew whether to run in a new thread
     */
    public static void newThreadAndCall(boolean isNew, Callable call) {
        if (isNew){
            // A one-thread pool runs the callable and future.get blocks, so the caller still waits
            // for completion as if it ran inline; try-with-resources closes the pool afterwards.
            try (ArchiveThreadPool archiveThreadPool = new ArchiveThreadPool(1, 1)) {
                archiveThreadPool.start();
                Future<Object> future = archiveThreadPool.submit(Threads.wrapCallable(call));
                try {
                    future.get();
                } catch (Throwable e) {
                    // On failure the pool is shut down and given up to 30 seconds to finish before
                    // the wrapped exception is thrown; the outer catch then wraps whatever
                    // escapes, including this one.
                    archiveThreadPool.shutdown();
                    archiveThreadPool.awaitTermination(30, TimeUnit.SECONDS);
                    throw ExceptionUtil.wrap(e);
                }
            } catch (Throwable e1) {
                throw ExceptionUtil.wrap(e1);
            }
        } else {
            try {
                // Without a new thread the callable runs on the caller's thread, and any exception
                // it throws is rethrown wrapped.
                call.call();
            } catch (Exception e) {
                if (e instanceof SQLException) {

                }
                throw ExceptionUtil.wrap(e);
            }
        }
    }

    public static ArchiveIndexDefine[] buildIndexDefines(IDataEntityType dt, String indices) {
        // Indices arrive as a comma-separated list of property names, looked up without trimming;
        // names with no matching property are dropped, and a null or empty list returns null
        // rather than an empty array.
        if (StringUtils.isNotEmpty(indices)) {
            String[] indexArray = indices.split(",");
            List<ArchiveIndexDefine> ret = new ArrayList<>(indexArray.length);
            for (String property : indexArray) {
                ArchiveIndexDefine def = createIndexDefine(property, dt);
                if (def != null) {
                    ret.add(def);
                }
            }
            return ret.toArray(new ArchiveIndexDefine[ret.size()]);
        } else {
            return null;
        }
    }

    public static ArchiveIndexDefine createIndexDefine(String property, IDataEntityType dt) {
        IDataEntityProperty dp = dt.getProperties().get(property);
        // An unknown property name gives null, which buildIndexDefines filters out.
        if (dp == null) return null;
        Class<?> propertyType;
        // For a reference property the indexed column holds the referenced entity's key, so the
        // type comes from that entity's primary key.
        if (dp instanceof IComplexProperty) {
            propertyType = ((IComplexProperty) dp).getComplexType().getPrimaryKey().getPropertyType();
        } else {
            propertyType = dp.getPropertyType();
        }
        ArchiveFieldType archiveFieldType = findFieldType(propertyType);
        String table = dt.getAlias();
        String group = dp.getTableGroup();
        // The index goes on the entity's table, suffixed with the property's table group when it
        // has one: alias t_demo with group a gives t_demo_a.
        if (group != null && group.length() > 0) {
            table = table + '_'  + group;
        }

        return new ArchiveIndexDefine(table, dp.getAlias(), archiveFieldType);
    }

    public static ArchiveFieldType findFieldType(Class<?> propertyType) {
        // Only Integer, String and Date get their own field types; any other class, including Long
        // and primitive types, falls back to LONG.
        if (propertyType == Integer.class) {
            return ArchiveFieldType.INTEGER;
        } else if (propertyType == String.class) {
            return ArchiveFieldType.STRING;
        } else if (propertyType == Date.class) {
            return ArchiveFieldType.DATE;
        } else {
            return ArchiveFieldType.LONG;
        }

    }
}

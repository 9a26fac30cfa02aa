/*
 * Issues table DDL on a route: a two-column key table, copies of a source table's layout, added
 * columns, and drops. The layout comes from queryColumnDefs, which reads INFORMATION_SCHEMA in the
 * current schema. It first collects the primary key columns, then reads each column's type,
 * length, precision, scale, nullability and default in ordinal order. ColumnDef.typeSQL turns one
 * column back into a type clause, and every statement goes through executeDDL.
 */
package kd.bos.archive.tablemanager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * 归档用到的表管理：主键临时表、按源表结构建表/补字段、删表
 */
public class TableManager {

    private static final TableManager instance = new TableManager();

    public static TableManager get() {
        return instance;
    }

    public boolean existTable(DBRoute route, String table) {
        return DB.exitsTable(route, table);
    }

    /**
     * 创建主键临时表(fid, findex)，pkPrimary为真时fid为主键
     */
    public void createTranMvTable(DBRoute route, String mainTable, boolean pkPrimary, int suffix, PkTypeEnum pkType) {
        String pkm = ArchiveName.of(mainTable).getArchivePkmTable(suffix);
        // String keys get VARCHAR(100) and every other key type gets BIGINT. For example, a long
        // key with pkPrimary true gives (fid BIGINT NOT NULL, findex BIGINT DEFAULT 0 NOT NULL,
        // primary key (fid)).
        String sql = "create table " + pkm + " (fid " + (pkType == PkTypeEnum.pk_string ? "VARCHAR(100)" : "BIGINT")
                + " NOT NULL, findex BIGINT DEFAULT 0 NOT NULL" + (pkPrimary ? ", primary key (fid)" : "") + ")";
        executeDDL(route, sql);
    }

    /**
     * 在toRoute上按fromRoute源表的字段（类型、长度、默认值、非空、主键）创建目标表
     */
    public void createTableLike(DBRoute fromRoute, String srcTable, DBRoute toRoute, String dstTable) {
        executeDDL(toRoute, createTableLikeSQL(fromRoute, srcTable, dstTable));
    }

    /**
     * 按fromRoute源表的字段生成目标表的建表语句
     */
    public String createTableLikeSQL(DBRoute fromRoute, String srcTable, String dstTable) {
        List<ColumnDef> defs = queryColumnDefs(fromRoute, srcTable);
        // No columns means no table of that name, matched case-insensitively, exists in the
        // current schema.
        if (defs.isEmpty()) {
            throw new IllegalStateException("table not found: " + srcTable);
        }
        StringBuilder sql = new StringBuilder("create table ").append(dstTable).append(" (");
        List<String> pks = new ArrayList<>(1);
        for (ColumnDef def : defs) {
            sql.append(def.name).append(' ').append(def.typeSQL(true)).append(", ");
            if (def.pk) {
                pks.add(def.name);
            }
        }
        // With no primary key, the trailing comma and space after the last column are cut.
        // Otherwise they separate the last column from the key clause. For example, columns A and
        // B with key A give create table T (A INT NOT NULL, B INT, primary key (A)).
        if (pks.isEmpty()) {
            sql.setLength(sql.length() - 2);
        } else {
            sql.append("primary key (").append(String.join(",", pks)).append(')');
        }
        return sql.append(')').toString();
    }

    /**
     * 给目标表补上源表有而目标表没有的字段（名称不区分大小写），返回补上的字段名
     */
    public List<String> addMissingColumns(DBRoute fromRoute, String srcTable, DBRoute toRoute, String dstTable) {
        Set<String> exists = new HashSet<>();
        for (ColumnDef def : queryColumnDefs(toRoute, dstTable)) {
            exists.add(def.name.toLowerCase());
        }
        List<String> added = new ArrayList<>(2);
        // Names are compared in lower case, but a missing column is added under its source
        // spelling.
        for (ColumnDef def : queryColumnDefs(fromRoute, srcTable)) {
            if (!exists.contains(def.name.toLowerCase())) {
                // Added columns never get NOT NULL because typeSQL is called with false, though a
                // default is still copied.
                executeDDL(toRoute, "alter table " + dstTable + " add column " + def.name + ' ' + def.typeSQL(false));
                added.add(def.name);
            }
        }
        return added;
    }

    public void dropTable(DBRoute route, String table) {
        executeDDL(route, "drop table " + table);
    }

    public List<ColumnDef> queryColumnDefs(DBRoute route, String table) {
        String pkSql = "select k.COLUMN_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS c"
                + " inner join INFORMATION_SCHEMA.KEY_COLUMN_USAGE k on k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA"
                + " and k.CONSTRAINT_NAME = c.CONSTRAINT_NAME where c.CONSTRAINT_TYPE = 'PRIMARY KEY'"
                + " and upper(c.TABLE_NAME) = upper(?) and c.TABLE_SCHEMA = CURRENT_SCHEMA";
        // Key names are read first so that each column can be flagged as it is read. That flag
        // compares against COLUMN_NAME exactly, case included.
        Set<String> pks = DB.query(route, ArchiveUtil.wrapSQL(pkSql, true, true), new Object[]{table}, rs -> {
            Set<String> ret = new HashSet<>();
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
            return ret;
        });
        String sql = "select COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE,"
                + " IS_NULLABLE, COLUMN_DEFAULT from INFORMATION_SCHEMA.COLUMNS"
                + " where upper(TABLE_NAME) = upper(?) and TABLE_SCHEMA = CURRENT_SCHEMA order by ORDINAL_POSITION";
        return DB.query(route, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{table}, rs -> {
            List<ColumnDef> ret = new ArrayList<>();
            while (rs.next()) {
                ColumnDef def = new ColumnDef();
                def.name = rs.getString(1);
                def.dataType = rs.getString(2);
                // A null character length, as for numeric columns, becomes 0, which typeSQL treats
                // as no length.
                def.length = rs.getObject(3) == null ? 0 : rs.getLong(3);
                def.precision = rs.getInt(4);
                def.scale = rs.getInt(5);
                def.nullable = "YES".equalsIgnoreCase(rs.getString(6));
                def.defaultValue = rs.getString(7);
                def.pk = pks.contains(def.name);
                ret.add(def);
            }
            return ret;
        });
    }

    private void executeDDL(DBRoute route, String sql) {
        DB.execute(route, ArchiveUtil.wrapSQL(sql, true, true));
    }

    public static final class ColumnDef {
        private String name;
        private String dataType;
        private long length;
        private int precision;
        private int scale;
        private boolean nullable;
        private String defaultValue;
        private boolean pk;

        public String getName() {
            return name;
        }

        String typeSQL(boolean withNullable) {
            String type = dataType.toUpperCase();
            StringBuilder sb = new StringBuilder(type);
            // A length is added only for character and binary types other than large objects, and
            // only when it is positive. For example, VARCHAR of length 50 gives VARCHAR(50), while
            // BINARY LARGE OBJECT stays bare.
            if ((type.contains("CHAR") || type.contains("BINARY")) && !type.contains("LARGE OBJECT") && length > 0) {
                sb.append('(').append(length).append(')');
            } else if (type.equals("NUMERIC") || type.equals("DECIMAL")) {
                sb.append('(').append(precision).append(',').append(scale).append(')');
            }
            // The default text is copied exactly as COLUMN_DEFAULT stores it.
            if (defaultValue != null) {
                sb.append(" DEFAULT ").append(defaultValue);
            }
            if (withNullable && !nullable) {
                sb.append(" NOT NULL");
            }
            return sb.toString();
        }
    }
}

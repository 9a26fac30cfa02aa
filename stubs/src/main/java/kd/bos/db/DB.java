// Stand-in for the platform class kd.bos.db.DB: runs SQL over JDBC, one H2 database per route key.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public final class DB {

    private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();

    /** KSQL {@code select top N,M ...}: N rows after skipping M. */
    private static final Pattern TOP_OFFSET = Pattern.compile(
            "^(\\s*select\\s+)top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = getConnection(route); PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrap(route, sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Integer> index = new HashMap<>();
            for (int i = md.getColumnCount(); i >= 1; i--) {
                index.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), i - 1);
            }
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[md.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(new MemRow(index, values));
            }
            return new MemDataSet(rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.getSQL(), sb.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection con = getConnection(route); PreparedStatement ps = prepare(con, sql, params)) {
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw wrap(route, sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = getConnection(route); PreparedStatement ps = con.prepareStatement(translate(sql))) {
            for (Object[] params : paramsList) {
                setParams(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw wrap(route, sql, e);
        }
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA()"
                + " AND UPPER(TABLE_NAME) = UPPER(?)", new Object[]{table}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static boolean exitsTableForManager(DBRoute route, String table) {
        return exitsTable(route, table);
    }

    public static boolean isXDBEnable() {
        return false;
    }

    public static DBType getDBType(DBRoute route) {
        // Always H2 in this stub, whatever the route, while the platform reports the type of the
        // database behind the route.
        return DBType.H2;
    }

    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean flag, Callable<T> call)
            throws Exception {
        return call.call();
    }

    private static Connection getConnection(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        Connection con = DriverManager.getConnection(
                System.getProperty("db." + key + ".url", "jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1"));
        if (!INITIALIZED.contains(key)) {
            synchronized (INITIALIZED) {
                if (!INITIALIZED.contains(key)) {
                    try {
                        init(con, key);
                    } catch (SQLException | RuntimeException e) {
                        con.close();
                        throw e;
                    }
                    INITIALIZED.add(key);
                }
            }
        }
        return con;
    }

    /** First connection to a route: the KSQL_USERCOLUMNS view, then the script db/&lt;key&gt;.sql if present. */
    private static void init(Connection con, String key) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS SELECT TABLE_NAME KSQL_COL_TABNAME,"
                    + " COLUMN_NAME KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA()");
            String script = readScript("db/" + key + ".sql");
            if (script == null) {
                return;
            }
            script = script.replaceAll("(?m)^\\s*--.*$", "");
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }

    private static String readScript(String name) {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(translate(sql));
        setParams(ps, params);
        return ps;
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    static String translate(String sql) {
        Matcher m = TOP_OFFSET.matcher(sql);
        if (m.matches()) {
            return m.group(1) + m.group(4) + " OFFSET " + m.group(3) + " ROWS FETCH NEXT " + m.group(2) + " ROWS ONLY";
        }
        return sql;
    }

    private static RuntimeException wrap(DBRoute route, String sql, Exception e) {
        return new IllegalStateException("SQL failed on route " + route.getRouteKey() + ": " + sql + ": "
                + e.getMessage(), e);
    }

    private static final class MemRow implements Row {

        private final Map<String, Integer> index;
        private final Object[] values;

        MemRow(Map<String, Integer> index, Object[] values) {
            this.index = index;
            this.values = values;
        }

        @Override
        public Object get(int i) {
            return values[i];
        }

        @Override
        public Object get(String field) {
            Integer i = index.get(field.toUpperCase(Locale.ROOT));
            if (i == null) {
                throw new IllegalArgumentException("No field " + field);
            }
            return values[i];
        }
    }

    private static final class MemDataSet implements DataSet {

        private final List<Row> rows;

        MemDataSet(List<Row> rows) {
            this.rows = rows;
        }

        @Override
        public Iterator<Row> iterator() {
            return rows.iterator();
        }

        /**
         * Nothing is released here because the rows are already held in memory, while a platform
         * DataSet reads its rows lazily and close frees what it holds.
         */
        @Override
        public void close() {
        }
    }
}

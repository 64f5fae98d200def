// Stand-in for the host platform's class: runs SQL on the one in-memory H2 database of the
// stand-in host. The platform tables that the module's SQL reads get their schema from
// kd-platform-schema.sql on the classpath.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.SqlParameter;

public class DB {
    private static final String URL = "jdbc:h2:mem:kd_botp;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean initialized;
    private static final AtomicInteger RESETS = new AtomicInteger();

    private DB() {
    }

    /**
     * A connection to the stand-in host's database; the caller closes it. While a transaction
     * (kd.bos.db.tx.TX) is open on the current thread, this is the transaction's connection, and
     * closing it leaves it open for the transaction.
     */
    public static Connection getConnection() throws SQLException {
        Connection txConn = kd.bos.db.tx.TX.currentConnection();
        if (txConn != null) {
            return (Connection) java.lang.reflect.Proxy.newProxyInstance(DB.class.getClassLoader(),
                    new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                        if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                            return null;
                        }
                        try {
                            return method.invoke(txConn, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
        return getConnectionOutsideTX();
    }

    /**
     * A connection of its own, outside any transaction of the current thread (for statements
     * that must not join it, e.g. creating tables, which would end an open H2 transaction).
     */
    public static Connection getConnectionOutsideTX() throws SQLException {
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    try (InputStream in = DB.class.getClassLoader().getResourceAsStream("kd-platform-schema.sql");
                         Statement st = conn.createStatement()) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.isBlank()) {
                                st.execute(sql);
                            }
                        }
                    } catch (IOException e) {
                        throw new SQLException(e);
                    }
                    initialized = true;
                }
            }
        }
        return conn;
    }

    /** Empties the database: the host starts afresh, with only the platform tables. */
    public static void reset() {
        try (Connection conn = getConnectionOutsideTX(); Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        initialized = false;
        RESETS.incrementAndGet();
    }

    /** How often the database was emptied; what was deployed before the last reset lost its tables. */
    public static int getResetCount() {
        return RESETS.get();
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    /**
     * The route is ignored in this stub, as in execute: every statement runs on the one H2
     * database, whereas the platform runs it on the database the route names.
     */
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return query(route, sql, values, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}

/*
 * Stand-in for the host platform's API (not the platform): raw SQL with ordered "?" parameters, run on an
 * embedded H2 database in memory, one per route. A route's tables are made, on its first use, by the script
 * db/<route>.sql on the classpath, when there is one; the host fills them with execute. Column labels of a
 * query are read in lower case.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class DB {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(route, sql, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(route, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection(route.getRouteKey()).prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, param);
        }
        return statement;
    }

    private static synchronized Connection connection(String routeKey) throws SQLException {
        Connection connection = CONNECTIONS.get(routeKey);
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1");
            if (DB.class.getResource("/db/" + routeKey + ".sql") != null) {
                connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/db/" + routeKey + ".sql'");
            }
            CONNECTIONS.put(routeKey, connection);
        }
        return connection;
    }
}

/*
 * Stand-in for the host platform's API (not the platform): raw SQL on the platform's databases. Each route is an
 * embedded in-memory SQL database (H2 in PostgreSQL mode, reached through JDBC, so its driver must be on the class
 * path at run time) that lives as long as the JVM; execute runs a statement on it (as the data the host holds), and
 * queryDataSet gives the rows of a query as a DataSet whose fields are the result's column labels in lower case.
 * Values are always passed as the statement's ordered ? parameters.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class DB {

    private DB() {
    }

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i] instanceof Date && !(params[i] instanceof java.sql.Date)
                    ? new Timestamp(((Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, param);
        }
        return statement;
    }

    /** Runs the statement with these parameters; returns the count of rows it changed. */
    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.execute();
            return Math.max(statement.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The rows of the query with these parameters. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (result.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = result.getObject(i + 1);
                }
                rows.add(row);
            }
            return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

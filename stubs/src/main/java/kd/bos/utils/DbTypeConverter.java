/*
 * Stand-in for the host platform's API (not the platform): converts values to the type a database column holds.
 */
package kd.bos.utils;

public final class DbTypeConverter {

    private DbTypeConverter() {
    }

    /** The value as a number for the numeric column types (java.sql.Types BIGINT, INTEGER), else as it is. */
    public static Object safeConvert(int dbType, Object value) {
        if (value != null && (dbType == java.sql.Types.BIGINT || dbType == java.sql.Types.INTEGER)) {
            return Long.valueOf(value.toString());
        }
        return value;
    }
}

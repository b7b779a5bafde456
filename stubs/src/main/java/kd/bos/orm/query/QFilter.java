/*
 * Stand-in for the host platform's API (not the platform): a filter condition, with conditions
 * joined to it by and. The stand-in's store evaluates it in memory with test(row): "=", "!=",
 * "<>", ">", ">=", "<", "<=", "in", "not in", "like", "is null", "is not null". A referenced
 * object compares by its id, a boolean matches "1"/"0", a character matches its one-letter text.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Joins the condition to this filter, in place, and returns this filter. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the row meets this condition and every condition joined to it. */
    public boolean test(DynamicObject row) {
        return matches(plain(row.get(property))) && ands.stream().allMatch(f -> f.test(row));
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && Pattern.matches(
                        Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        actual.toString());
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString || v instanceof Character ? v.toString() : v;
    }

    private static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return bool(x) == bool(y);
        }
        return compare(x, y) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }

    private static int compare(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        return x.toString().compareTo(String.valueOf(y));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}

/*
 * Stand-in for the host platform's API (not the platform): a filter condition, with conditions
 * joined to it by and/or (and binds tighter, as in SQL). The stand-in's store evaluates it in
 * memory with test(row): "=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like",
 * "ftlike" (a search text the value contains), "is null", "is not null"; a number as the property is a constant ("1 = 1"). A referenced object compares by its id, a boolean matches "1"/"0", a
 * character matches its one-letter text; a path through the rows of a collection ("orgs.id")
 * matches when one row does, and an empty collection is null. The origin value is the value the
 * filter was made with; an express value is a text of an expression (e.g. another field), not data.
 * In JSON a filter is its serialized form (QFilterJsonCodec).
 */
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;
import java.util.AbstractList;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

@JSONType(serializer = QFilterJsonCodec.class, deserializer = QFilterJsonCodec.class)
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final Object originValue;
    private boolean expressValue;
    /** The conditions joined to this one, each as {"and" or "or", filter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.originValue = value;
    }

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    /** Joins the condition to this filter, in place, and returns this filter. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    /** Joins the condition (property, compare, value) to this filter, in place, and returns this filter. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins the condition to this filter by or, in place, and returns this filter. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** Joins the condition (property, compare, value) to this filter by or, in place, and returns this filter. */
    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * The filter of a condition's text "property cp value" (e.g. "1 = 1", "number = '001'"): the value a number, a
     * quoted text, or ? for the next parameter.
     */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher m = Pattern.compile("\\s*([^\\s!<>=]+)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a condition: " + expression);
        }
        String text = m.group(3);
        Object value = "?".equals(text) ? params[0] : text.matches("-?\\d+") ? (Object) Long.valueOf(text)
                : text.replaceAll("^'(.*)'$", "$1");
        return new QFilter(m.group(1), m.group(2), value);
    }

    /** The property contains the text: like "%text%". */
    public static QFilter like(String property, String text) {
        return new QFilter(property, "like", "%" + text + "%");
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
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

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public Object getOriginValue() {
        return originValue;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** The conditions joined to this one; live, removing one takes it off this filter, or else a copy. */
    public List<QFilterNest> getNests(boolean live) {
        List<QFilterNest> view = new AbstractList<QFilterNest>() {
            @Override
            public QFilterNest get(int index) {
                return new QFilterNest(nests.get(index));
            }

            @Override
            public QFilterNest remove(int index) {
                return new QFilterNest(nests.remove(index));
            }

            @Override
            public int size() {
                return nests.size();
            }
        };
        return live ? view : new ArrayList<>(view);
    }

    /** A condition joined to a filter by and or or. */
    public static class QFilterNest {

        private final Object[] nest;

        QFilterNest(Object[] nest) {
            this.nest = nest;
        }

        public boolean isAnd() {
            return "and".equals(nest[0]);
        }

        public QFilter getFilter() {
            return (QFilter) nest[1];
        }
    }

    /** Whether the row meets this filter: this condition and the conditions joined to it. */
    public boolean test(DynamicObject row) {
        boolean met = false;
        // a number as the property is a constant (e.g. "1 = 1", true for every row)
        boolean group = meets(property.matches("\\d+") ? (Object) Long.valueOf(property) : valueAt(row, property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                met = met || group;
                group = next;
            }
        }
        return met || group;
    }

    private boolean meets(Object actual) {
        if (actual instanceof Collection && !((Collection<?>) actual).isEmpty()) {
            return ((Collection<?>) actual).stream().anyMatch(v -> matches(plain(v)));
        }
        return matches(actual instanceof Collection ? null : plain(actual));
    }

    /** The value at the path; a path through the rows of a collection gives the list of the rows' values. */
    private static Object valueAt(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        Object head = row.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0 || head == null) {
            return head;
        }
        if (head instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            ((DynamicObjectCollection) head).forEach(r -> values.add(valueAt(r, path.substring(dot + 1))));
            return values;
        }
        return head instanceof DynamicObject ? valueAt((DynamicObject) head, path.substring(dot + 1)) : null;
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
            case "ftlike":
                return actual != null && actual.toString().contains(value.toString());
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

    /** This filter alone in an array. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filter of a text that toSerializedString gave. */
    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        for (Object nest : (List<?>) map.get("nests")) {
            List<?> joined = (List<?>) nest;
            @SuppressWarnings("unchecked")
            QFilter next = fromMap((Map<String, Object>) joined.get(1));
            filter.nests.add(new Object[]{joined.get(0), next});
        }
        return filter;
    }

    /** This filter as JSON: {property, cp, value, nests: [[and|or, filter], ...]}. */
    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        List<Object[]> joined = new ArrayList<>();
        nests.forEach(n -> joined.add(new Object[]{n[0], ((QFilter) n[1]).toMap()}));
        map.put("nests", joined);
        return map;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> text.append(' ').append(n[0]).append(" (").append(n[1]).append(')'));
        return text.toString();
    }
}

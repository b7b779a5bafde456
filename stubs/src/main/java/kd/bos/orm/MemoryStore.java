/*
 * Stand-in for the host platform's database (not the platform): one in-memory store of data
 * entities per entity id, behind the service helpers. Saved objects are copied in, and every read
 * gives a fresh copy marked as loaded from the database, so a caller never changes stored data
 * without saving it. A copy handed out reads each of its base-data values again by id, as it stands
 * in the store now (one level deep; a value not in the store stays as it was saved).
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    private MemoryStore() {
    }

    /** Empties the store (a fresh database for a test). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Stores a copy of the object, giving it a new id when it has none. */
    public static synchronized DynamicObject save(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", IDS.incrementAndGet());
        }
        TABLES.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(object.getPkValue(), copy(object, false));
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    public static synchronized DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject stored = stored(pk, entity);
        return stored == null ? null : copy(stored, true);
    }

    private static DynamicObject stored(Object pk, String entity) {
        Object key = pk instanceof String && ((String) pk).matches("\\d+") ? Long.valueOf((String) pk) : pk;
        return table(entity).get(key instanceof Number ? ((Number) key).longValue() : key);
    }

    /** Copies of the rows that meet every filter; null filters are skipped. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (filters == null || Arrays.stream(filters).filter(Objects::nonNull).allMatch(f -> f.test(stored))) {
                rows.add(copy(stored, true));
            }
        }
        return rows;
    }

    /** Sorts the rows by the order text: fields, each with asc (the default) or desc, comma-separated. */
    public static <T extends DynamicObject> List<T> sort(List<T> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
        return rows;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.getOrDefault(entity, new LinkedHashMap<>());
    }

    /** A copy of the object; a current one reads its base-data values again from the store. */
    private static DynamicObject copy(DynamicObject source, boolean current) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row, current)));
            } else if (current && value instanceof DynamicObject) {
                DynamicObject referenced = (DynamicObject) value;
                DynamicObject stored = stored(referenced.getPkValue(), referenced.getDataEntityType().getName());
                target.set(property.getName(), stored == null ? value : copy(stored, false));
            } else {
                target.set(property.getName(), value);
            }
        }
        target.getDataEntityState().markUnchanged();
        target.getDataEntityState().setDirty(false);
        target.getDataEntityState().setFromDatabase(true);
        return target;
    }

    /** The next id of the store's sequence. */
    public static long nextId() {
        return IDS.incrementAndGet();
    }
}

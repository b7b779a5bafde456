/*
 * Stand-in for the host platform's API (not the platform): flat queries on the in-memory store.
 * Each row holds the select fields under their names as given (dotted paths stay as they are,
 * "employee.id"); a base-data field gives the referenced row's id.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** The flat rows of the entity that meet the filters (null filters are skipped). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /** The flat rows, in the order given (fields, selected or not, with asc or desc). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).filter(f -> !f.isEmpty())
                .collect(Collectors.toList());
        DynamicObjectType rowType = new DynamicObjectType(entity);
        // "field alias" / "field as alias" name the row's property alias; a quoted literal ('') gives its text
        List<String[]> columns = fields.stream().map(f -> f.split("\\s+(?i:as\\s+)?")).collect(Collectors.toList());
        columns.stream().map(c -> c[c.length - 1]).filter(f -> rowType.getProperty(f) == null)
                .forEach(f -> rowType.addProperty(new DynamicProperty(f, "object", null)));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject source : MemoryStore.sort(MemoryStore.query(entity, filters), orderBy)) {
            DynamicObject row = rows.addNew();
            for (String[] column : columns) {
                Object value = column[0].startsWith("'") ? column[0].replace("'", "") : source.get(column[0]);
                row.set(column[column.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    /** The flat rows as a DataSet, read once. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        Iterator<DynamicObject> rows = query(entity, selectFields, filters).iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject row = rows.next();
                return new Row() {
                    @Override
                    public String getString(String field) {
                        return row.getString(field);
                    }

                    @Override
                    public Object get(String field) {
                        return row.get(field);
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }
}

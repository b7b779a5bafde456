/*
 * Stand-in for the host platform's API (not the platform): a data set of rows held in memory. Like the
 * platform's, filtering, counting, cutting or caching a data set reads it (it gives no more rows after);
 * copy leaves it unread. A closed data set cannot be read.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class MemoryDataSet implements DataSet {

    private final List<Object[]> rows;
    private final RowMeta rowMeta;
    private int next;
    private boolean closed;

    MemoryDataSet(List<Object[]> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    @Override
    public boolean hasNext() {
        checkOpen();
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return row(rows.get(next++));
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        Predicate<Row> test = new DataSetExpression(expression, params).parse();
        return derived(read().stream().filter(values -> test.test(row(values))).collect(Collectors.toList()));
    }

    @Override
    public DataSet filter(FilterFunction function) {
        return derived(read().stream().filter(values -> function.test(row(values))).collect(Collectors.toList()));
    }

    @Override
    public DataSet copy() {
        checkOpen();
        return derived(new ArrayList<>(rows.subList(next, rows.size())));
    }

    @Override
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        List<Object> values = read().stream().map(row -> row[index]).filter(Objects::nonNull)
                .collect(Collectors.toList());
        return distinct ? (int) values.stream().distinct().count() : values.size();
    }

    @Override
    public DataSet range(int from, int length) {
        return derived(read().stream().skip(from).limit(length).collect(Collectors.toList()));
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(read(), rowMeta);
    }

    /** The rows not read yet, which are read by this. */
    private List<Object[]> read() {
        checkOpen();
        List<Object[]> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    private DataSet derived(List<Object[]> values) {
        return Algo.open(new MemoryDataSet(values, rowMeta));
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("The data set is closed");
        }
    }

    private Row row(Object[] values) {
        return new Row() {
            @Override
            public String getString(String field) {
                Object value = get(field);
                return value == null ? null : value.toString();
            }

            @Override
            public Object get(String field) {
                return values[rowMeta.getFieldIndex(field)];
            }
        };
    }
}

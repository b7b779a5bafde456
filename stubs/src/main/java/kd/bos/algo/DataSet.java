/*
 * Stand-in for the host platform's API (not the platform): the rows a query gives, read once from first to last.
 * A data set made by Algo (createDataSet, CachedDataSet.toDataSet) also knows its columns and can be filtered,
 * copied, counted and cut to a range; a query's data set, read once, cannot.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    void close();

    /** The rows not read yet; reading them reads this data set. */
    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    default RowMeta getRowMeta() {
        throw new UnsupportedOperationException("A data set read once has no row meta");
    }

    /** The rows that meet the expression; names not in params are columns. */
    default DataSet filter(String expression, Map<String, Object> params) {
        throw new UnsupportedOperationException("A data set read once cannot be filtered");
    }

    default DataSet filter(FilterFunction function) {
        throw new UnsupportedOperationException("A data set read once cannot be filtered");
    }

    /** Another data set of the same rows; this one stays unread. */
    default DataSet copy() {
        throw new UnsupportedOperationException("A data set read once cannot be copied");
    }

    /** How many rows have a value in the field (different values, when distinct). */
    default int count(String field, boolean distinct) {
        throw new UnsupportedOperationException("A data set read once cannot be counted");
    }

    /** The rows from index from, at most length of them. */
    default DataSet range(int from, int length) {
        throw new UnsupportedOperationException("A data set read once has no range");
    }

    /** The rows kept apart from the data set, to be read again as new data sets. */
    default CachedDataSet cache(CacheHint hint) {
        throw new UnsupportedOperationException("A data set read once cannot be cached");
    }
}

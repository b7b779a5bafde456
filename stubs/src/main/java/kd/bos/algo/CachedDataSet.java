/*
 * Stand-in for the host platform's API (not the platform): the rows of a data set kept in memory, each read
 * again as a new data set of the Algo given. Closing the data sets of the Algo leaves the cache as it is.
 */
package kd.bos.algo;

import java.util.List;

public class CachedDataSet {

    private final List<Object[]> rows;
    private final RowMeta rowMeta;
    private boolean closed;

    CachedDataSet(List<Object[]> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    /** A new data set of the cached rows; with closeCache, the cache gives no more after it. */
    public DataSet toDataSet(Algo algo, boolean closeCache) {
        if (closed) {
            throw new IllegalStateException("The cached data set is closed");
        }
        closed = closeCache;
        return algo.createDataSet(rows, rowMeta);
    }
}

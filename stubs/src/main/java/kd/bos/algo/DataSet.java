/*
 * Stand-in for the host platform's API (not the platform): the rows a query gives, read once from first to last.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, AutoCloseable {

    @Override
    void close();
}

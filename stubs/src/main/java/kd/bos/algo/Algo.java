/*
 * Stand-in for the host platform's API (not the platform): makes in-memory data sets and closes them.
 * closeAllDataSet closes every data set made on this thread; reading a closed data set fails.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Algo {

    private static final ThreadLocal<List<DataSet>> OPEN = ThreadLocal.withInitial(ArrayList::new);

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    /** A data set of these rows, their values in the order of the row meta's fields. */
    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return open(new MemoryDataSet(new ArrayList<>(rows), rowMeta));
    }

    static DataSet open(DataSet dataSet) {
        OPEN.get().add(dataSet);
        return dataSet;
    }

    public static void closeAllDataSet() {
        OPEN.get().forEach(DataSet::close);
        OPEN.get().clear();
    }
}

/*
 * Stand-in for the host platform's API (not the platform): the rows of a list's page and how many rows the
 * list has in all, as its data provider set them.
 */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {

    private long dataCount;
    private DynamicObjectCollection collection;

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}

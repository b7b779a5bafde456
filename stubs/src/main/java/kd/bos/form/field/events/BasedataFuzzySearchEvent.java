/*
 * Stand-in for the host platform's API (not the platform): the rows a base-data fuzzy search found; a listener may replace them.
 */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }

    public void setQueryData(List<Object> queryData) {
        this.queryData = queryData;
    }
}

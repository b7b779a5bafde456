/*
 * Stand-in for the host platform's API (not the platform): a list column that shows a field's value.
 */
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }
}

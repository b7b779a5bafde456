/*
 * Stand-in for the host platform's API (not the platform): the fuzzy-search setting of a base entity's lookup: page size, the columns shown and the fields searched.
 */
package kd.bos.entity.param;

import java.util.List;

public class FuzzySearch {

    private final int pageSize;
    private final List<ShowColumn> comboListFields;
    private final List<String> searchFields;

    public FuzzySearch(int pageSize, List<ShowColumn> comboListFields, List<String> searchFields) {
        this.pageSize = pageSize;
        this.comboListFields = comboListFields;
        this.searchFields = searchFields;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<ShowColumn> getComboListFields() {
        return comboListFields;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }
}

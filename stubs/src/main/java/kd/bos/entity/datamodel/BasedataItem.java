/*
 * Stand-in for the host platform's API (not the platform): a base-data value being resolved by an import: its entity, field, search key and value, and org; equal when all of them are.
 */
package kd.bos.entity.datamodel;

import java.util.Objects;

public class BasedataItem {

    private final String entityNumber;
    private final String fieldKey;
    private final String searchKey;
    private final String searchValue;
    private final Long orgId;

    public BasedataItem(String entityNumber, String fieldKey, String searchKey, String searchValue, Long orgId) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
        this.orgId = orgId;
    }

    /** The base entity searched. */
    public String getEntityNumber() {
        return entityNumber;
    }

    /** The field of the imported entity. */
    public String getFieldKey() {
        return fieldKey;
    }

    /** The property searched by (e.g. number). */
    public String getSearchKey() {
        return searchKey;
    }

    public String getSearchValue() {
        return searchValue;
    }

    /** The org the value is searched in. */
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasedataItem)) {
            return false;
        }
        BasedataItem other = (BasedataItem) o;
        return Objects.equals(entityNumber, other.entityNumber) && Objects.equals(fieldKey, other.fieldKey)
                && Objects.equals(searchKey, other.searchKey) && Objects.equals(searchValue, other.searchValue)
                && Objects.equals(orgId, other.orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, fieldKey, searchKey, searchValue, orgId);
    }
}

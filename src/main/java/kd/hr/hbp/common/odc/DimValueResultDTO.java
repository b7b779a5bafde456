/*
 * Reports a user's permission on one dimension: either all organizations, or the listed org ids.
 * The fixed serialVersionUID keeps Java serialization compatible across builds, and orgIds stays
 * null until it is set.
 */
package kd.hr.hbp.common.odc;

import java.io.Serializable;
import java.util.List;

/**
 * 维度权限结果：用户在维度上是否有全部权限，否则有权的组织
 *
 */
public class DimValueResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否有全部组织的权限
     */
    private boolean all;

    /**
     * 有权的组织id（全部权限时不用）
     */
    private List<Long> orgIds;

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}

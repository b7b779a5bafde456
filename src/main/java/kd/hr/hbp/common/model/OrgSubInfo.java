/*
 * Describes one authorized org: its id, whether sub-orgs are included, its long and short
 * structure codes, and the structure project it belongs to.
 */
package kd.hr.hbp.common.model;

/**
 * 有权组织信息：组织ID、是否含下级、结构编码
 *
 */
public class OrgSubInfo {

    /**
     * Boxed, so it is null until set. The setter takes a primitive long, so it can never put null
     * back.
     */
    private Long orgId;

    /**
     * 是否包含下级组织
     */
    private boolean containsSub;

    /**
     * 结构长编码（以!分隔各级结构编码）
     */
    private String longStructNumber;

    private String structNumber;

    /**
     * A primitive field, so it reads 0 until set.
     */
    private long structProjectId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public String toString() {
        // Only orgId, containsSub and longStructNumber are printed; structNumber and
        // structProjectId are left out.
        return "OrgSubInfo{orgId=" + orgId + ", containsSub=" + containsSub + ", longStructNumber=" + longStructNumber + "}";
    }
}

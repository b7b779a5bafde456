/*
 * Defines one constant naming the structure entity that the admin org tree reads, returned by
 * getDynEntity().
 */
package kd.hr.hbp.common.constants.org;

/**
 * 组织树所用的结构实体
 *
 */
public enum OrgTreeDynEnum {

    /**
     * 行政组织结构
     */
    ADMIN_STRUCT("haos_adminorgstructure");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}

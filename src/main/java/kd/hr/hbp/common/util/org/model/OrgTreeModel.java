package kd.hr.hbp.common.util.org.model;

/**
 * 组织树模型：组织树列表模板的配置
 *
 */
public class OrgTreeModel {

    /**
     * 组织类型：adminOrg（行政组织）、orgTeam（组织团队）
     */
    private String orgType;

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }
}

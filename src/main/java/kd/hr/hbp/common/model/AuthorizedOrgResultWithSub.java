/*
 * Holds an authorization result for orgs: either a flag granting all orgs, or a list of org
 * entries, each of which may include its sub-orgs.
 */
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 有权组织（含是否包含下级）结果
 *
 */
public class AuthorizedOrgResultWithSub {

    /**
     * 是否拥有全部组织权限
     */
    private boolean hasAllOrgPerm;

    /**
     * 有权组织及其下级信息
     */
    private List<OrgSubInfo> hasPermOrgsWithSub = new ArrayList<>();

    /**
     * 拥有全部组织权限的结果
     */
    public static AuthorizedOrgResultWithSub allOrg() {
        // Only the flag is set and the list stays empty, so the flag alone carries the grant.
        AuthorizedOrgResultWithSub result = new AuthorizedOrgResultWithSub();
        result.setHasAllOrgPerm(true);
        return result;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    /**
     * Returns the live list, which is initialized empty; the setter replaces the reference.
     */
    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }

    public void setHasPermOrgsWithSub(List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    @Override
    public String toString() {
        // Includes each entry's OrgSubInfo.toString().
        return "AuthorizedOrgResultWithSub{hasAllOrgPerm=" + hasAllOrgPerm + ", hasPermOrgsWithSub=" + hasPermOrgsWithSub + "}";
    }
}

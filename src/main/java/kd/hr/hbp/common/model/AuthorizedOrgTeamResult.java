/*
 * Holds an authorization result for org teams: either an all-teams flag, or a map from org team
 * class id to the team BoIds granted in that class.
 */
package kd.hr.hbp.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 有权组织团队结果：按组织团队分类归集的有权团队BoId
 *
 */
public class AuthorizedOrgTeamResult {

    /**
     * 是否拥有全部组织团队权限
     */
    private boolean hasAllOrgPerm;

    /**
     * 组织团队分类ID -> 有权的组织团队BoId
     */
    private Map<Long, List<Long>> hasPermOrgTeamMap = new HashMap<>();

    /**
     * 拥有全部组织团队权限的结果
     */
    public static AuthorizedOrgTeamResult allOrg() {
        // Only the flag is set and the map stays empty.
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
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
     * Returns the live map. Its keys are class ids such as TreeTemplateConstants.OT_CLASS_ADMIN
     * (1010L).
     */
    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }

    public void setHasPermOrgTeamMap(Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }
}

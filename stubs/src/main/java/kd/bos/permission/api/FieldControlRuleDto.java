/*
 * Stand-in for the host platform's API (not the platform): a field rule of a data-permission scheme for an organization (and, when it includes them, its sub-organizations).
 */
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRuleDto {

    private Long mainOrgId;
    private boolean includeSubOrg;
    private Set<Long> subOrgId = new HashSet<>();
    private FieldControlRule fieldControlRule = new FieldControlRule();

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public Set<Long> getSubOrgId() {
        return subOrgId;
    }

    public void setSubOrgId(Set<Long> subOrgId) {
        this.subOrgId = subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }

    public void setFieldControlRule(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }
}

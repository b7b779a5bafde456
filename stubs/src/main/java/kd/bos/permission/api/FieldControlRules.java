/*
 * Stand-in for the host platform's API (not the platform): the field rules that apply to a user on an entity.
 */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class FieldControlRules {

    private List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }

    public void setFieldControlRuleDtos(List<FieldControlRuleDto> fieldControlRuleDtos) {
        this.fieldControlRuleDtos = fieldControlRuleDtos;
    }
}

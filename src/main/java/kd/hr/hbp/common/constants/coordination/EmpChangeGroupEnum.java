/*
 * Lists three change-event groups, each holding the code string that getGroup() returns.
 */
package kd.hr.hbp.common.constants.coordination;

/**
 * 员工变动协作分类（变更事件分组），编码即协作单据group下拉项的值
 *
 */
public enum EmpChangeGroupEnum {

    /**
     * 信息变更
     */
    MSG_CHANGE("1120_S"),
    /**
     * 变动撤回
     */
    CHANGE_BACK("9990_S"),
    /**
     * 变动补录
     */
    CHANGE_SUPPLE("9980_S");

    private final String group;

    EmpChangeGroupEnum(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
}

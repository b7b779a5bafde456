/*
 * One formula to run: calc executes executeCode as a JEXL script with the group's value map bound
 * to _v, and puts name in the failure message.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

/**
 * 要执行的公式：id、名称和解析得到的执行代码
 *
 */
public class FormulaVO {

    private String id;

    private String name;

    /**
     * Compiled anew on every execution, so a syntax error shows up as a failure of each group.
     */
    private String executeCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }
}

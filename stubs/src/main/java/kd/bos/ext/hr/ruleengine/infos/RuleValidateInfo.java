/*
 * Stand-in for the host platform's API (not the platform): whether a rule control's value is valid.
 */
package kd.bos.ext.hr.ruleengine.infos;

public class RuleValidateInfo {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

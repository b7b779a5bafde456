/*
 * Stand-in for the host platform's API (not the platform): the value types of rule parameters.
 */
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    DATE("date"),
    NUMBER("number");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

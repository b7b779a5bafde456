/*
 * Stand-in for the host platform's API (not the platform): named variables handed to an operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    /** The variable's value, or the default when it is not set. */
    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public OperateOption copy() {
        OperateOption copy = new OperateOption();
        copy.variables.putAll(variables);
        return copy;
    }
}

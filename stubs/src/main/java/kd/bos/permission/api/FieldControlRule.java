/*
 * Stand-in for the host platform's API (not the platform): the fields a rule keeps from being read or written.
 */
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {

    private Set<String> canNotReadFields = new HashSet<>();
    private Set<String> canNotWriteFields = new HashSet<>();

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }

    public void setCanNotWriteFields(Set<String> canNotWriteFields) {
        this.canNotWriteFields = canNotWriteFields;
    }
}

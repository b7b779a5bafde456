/*
 * Stand-in for the host platform's API (not the platform): a code rule of an entity: how its numbers are made, and whether the user may change a number made by it.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final Boolean isModifiable;

    public CodeRuleInfo(Boolean isModifiable) {
        this.isModifiable = isModifiable;
    }

    public Boolean getIsModifiable() {
        return isModifiable;
    }
}

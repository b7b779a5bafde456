/*
 * Stand-in for the host platform's API (not the platform): how an entity's permissions are
 * controlled.
 */
package kd.bos.entity;

public class PermissionControlType {

    private final boolean controlFunction;

    public PermissionControlType(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }
}

/*
 * Stand-in for the host platform's API (not the platform): the tokens of a custom control's lock setting, one per status it is locked in.
 */
package kd.bos.ext.hr.customcontrol;

public final class HRCustomControlConstants {

    public static final String LOCK_NEW = "new";
    public static final String LOCK_EDIT = "edit";
    public static final String LOCK_VIEW = "view";
    public static final String LOCK_SUBMIT = "submit";
    public static final String LOCK_AUDIT = "audit";

    private HRCustomControlConstants() {
    }
}

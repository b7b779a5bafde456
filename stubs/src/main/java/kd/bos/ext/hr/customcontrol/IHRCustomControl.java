/*
 * Stand-in for the host platform's API (not the platform): an HR custom control that follows the form's status.
 */
package kd.bos.ext.hr.customcontrol;

public interface IHRCustomControl {

    void setFormStatus(int status);
}

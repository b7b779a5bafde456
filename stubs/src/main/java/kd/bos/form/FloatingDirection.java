/*
 * Stand-in for the host platform's API (not the platform): where a floating form shows beside its target control.
 */
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}

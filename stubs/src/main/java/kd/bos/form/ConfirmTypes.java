/*
 * Stand-in for the host platform's API (not the platform): the kind of a confirm box.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Save
}

/*
 * Stand-in for the host platform's API (not the platform): where a form is shown.
 */
package kd.bos.form;

public enum ShowType {
    Modal,
    Floating,
    InContainer,
    InCurrentForm,
    MainNewTabPage
}

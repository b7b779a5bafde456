/*
 * Stand-in for the host platform's API (not the platform): the buttons of a confirm box.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}

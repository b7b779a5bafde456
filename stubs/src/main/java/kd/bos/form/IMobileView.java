/*
 * Stand-in for the host platform's API (not the platform): a form shown on a mobile device.
 */
package kd.bos.form;

public interface IMobileView extends IFormView {
}

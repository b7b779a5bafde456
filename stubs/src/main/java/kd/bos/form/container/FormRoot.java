/*
 * Stand-in for the host platform's API (not the platform): the root control of a form.
 */
package kd.bos.form.container;

public class FormRoot extends Container {
}

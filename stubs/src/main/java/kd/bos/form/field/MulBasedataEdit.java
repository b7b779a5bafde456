/*
 * Stand-in for the host platform's API (not the platform): the control of a multi-select base-data field.
 */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}

/*
 * Stand-in for the host platform's API (not the platform): the control of a base-data field; the
 * user opens its lookup list with the host's FormView.lookUp(key).
 */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}

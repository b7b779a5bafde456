/*
 * Stand-in for the host platform's API (not the platform): the metadata of a field's edit on a form.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Control> {
}

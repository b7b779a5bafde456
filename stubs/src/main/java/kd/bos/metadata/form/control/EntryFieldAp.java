/*
 * Stand-in for the host platform's API (not the platform): the metadata of a field's column in an entry grid.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<Control> {
}

/*
 * Stand-in for the host platform's API (not the platform): the metadata of an entry grid on a form.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<Control> {
}

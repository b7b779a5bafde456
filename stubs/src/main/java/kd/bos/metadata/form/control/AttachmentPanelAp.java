/*
 * Stand-in for the host platform's API (not the platform): the metadata of an attachment panel on a form.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Control> {
}

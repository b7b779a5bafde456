/*
 * Stand-in for the host platform's API (not the platform): the base of bill plug-ins.
 */
package kd.bos.bill;

import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** An import resolves the pk of a row; the plug-in may give it. */
    public void convertPk(ConvertPkEvent e) {
    }
}

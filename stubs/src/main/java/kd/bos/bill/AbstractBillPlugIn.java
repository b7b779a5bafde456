/*
 * Stand-in for the host platform's API (not the platform): the base of bill plug-ins.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}

/*
 * Stand-in for the host platform's API (not the platform): the plug-in of the list of base data not yet assigned to an organization.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.list.plugin.AbstractListPlugin;

public class UnassignQueryPlugin extends AbstractListPlugin {
}

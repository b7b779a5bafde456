/*
 * Stand-in for the host platform's API (not the platform): the base of list plug-ins; setFilter is called while the list collects its filters.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }
}

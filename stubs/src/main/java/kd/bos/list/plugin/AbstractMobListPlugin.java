/*
 * Stand-in for the host platform's API (not the platform): the base of mobile list plug-ins; mobFilterSortInit as the
 * list's filter and sort panel is built.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.MobFilterSortInitArgs;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {

    public void mobFilterSortInit(MobFilterSortInitArgs args) {
    }
}

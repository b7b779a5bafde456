/*
 * Stand-in for the host platform's API (not the platform): a controller of a base entity's lookups.
 */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {

    /** Adds to the event the filters that limit the rows the lookup offers. */
    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e);
}

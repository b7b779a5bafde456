/*
 * Stand-in for the host platform's API (not the platform): the base of base-data controllers,
 * named under "controllers" in a base entity's metadata; each lookup list of that entity calls
 * buildBaseDataCoreFilter as it opens. The base adds no filter.
 */
package kd.bos.base;

import java.io.Serializable;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController implements IBasedataController, Serializable {

    private static final long serialVersionUID = 1L;

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
    }
}

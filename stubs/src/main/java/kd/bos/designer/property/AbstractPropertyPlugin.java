/*
 * Stand-in for the host platform's API (not the platform): the base of plug-ins of the form designer's property editors; returnData hands the edited value back to the designer (the opener).
 */
package kd.bos.designer.property;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {

    protected void returnData(Object data) {
        getView().returnDataToParent(data);
        getView().close();
    }
}

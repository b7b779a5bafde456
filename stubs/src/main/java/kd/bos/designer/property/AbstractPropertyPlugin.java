/*
 * Stand-in for the host platform's API (not the platform): the base of plug-ins of the form designer's property editors: a click on the OK button (btnok)
 * calls returnData, where the editor hands the edited value back to the designer (the opener).
 */
package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control && "btnok".equals(((Control) evt.getSource()).getKey())) {
            returnData();
        }
    }

    /** Hands the edited value back to the designer; the editor does it. */
    protected void returnData() {
    }
}

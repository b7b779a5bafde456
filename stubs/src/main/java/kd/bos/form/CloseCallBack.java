/*
 * Stand-in for the host platform's API (not the platform): who hears that a shown form closed: the plug-in (or its name,
 * getPluginName) and the action id it gets back; for a lookup, the key of the control whose lookup it is.
 */
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;
    private String controlKey;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}

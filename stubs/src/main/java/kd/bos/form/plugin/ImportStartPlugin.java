/*
 * Stand-in for the host platform's API (not the platform): the plug-in of the page that starts an import; a click on its start button (btnok) starts the import.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

public class ImportStartPlugin extends AbstractFormPlugin {

    private boolean started;

    /** Listens to its start button (btnok). */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        started = true;
    }

    /** Whether the import was started. */
    public boolean isStarted() {
        return started;
    }
}

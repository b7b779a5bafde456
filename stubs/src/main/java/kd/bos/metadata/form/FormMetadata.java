/*
 * Stand-in for the host platform's API (not the platform): the runtime metadata of a form: its top-level controls.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();
    private ControlAp<?> rootAp;

    public ControlAp<?> getRootAp() {
        return rootAp;
    }

    public void setRootAp(ControlAp<?> rootAp) {
        this.rootAp = rootAp;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}

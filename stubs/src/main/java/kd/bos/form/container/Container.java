/*
 * Stand-in for the host platform's API (not the platform): a control holding other controls, with a background image.
 * Controls inserted at run time (from their client metadata, {key, ...}) join its items and its view, which keeps their metadata; deleted ones leave its items.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private String backgroundImg;
    private boolean collapse;

    public List<Control> getItems() {
        return items;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    /** Inserts controls at this position of its items, from their client metadata. */
    public void insertControls(int index, List<Map<String, Object>> metas) {
        List<Control> inserted = new ArrayList<>();
        for (Map<String, Object> meta : metas) {
            Control control = new Control();
            control.setKey((String) meta.get("key"));
            control.setView(getView());
            items.add(Math.min(index + inserted.size(), items.size()), control);
            inserted.add(control);
            if (getView() != null) {
                getView().updateControlMetadata(control.getKey(), meta);
            }
        }
        if (getView() != null) {
            getView().createControlIndex(inserted);
        }
    }

    /** Takes the controls with these keys out of its items. */
    public void deleteControls(String... keys) {
        items.removeIf(control -> Arrays.asList(keys).contains(control.getKey()));
    }
}

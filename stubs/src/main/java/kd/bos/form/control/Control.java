/*
 * Stand-in for the host platform's API (not the platform): a control of a form, as its metadata declares it. A click (the host's fireClick) or an item click (fireItemClick: beforeItemClick, then itemClick unless cancelled) reaches the listeners registered on it.
 * A new request drops the plug-ins of the last one from every listener list of the control (removeListeners).
 */
package kd.bos.form.control;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    protected String key;
    private String id;
    private boolean invisible;
    private String customeStyles;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** The id the client knows the control by. */
    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    /** The metadata the client shows this control with. */
    public Map<String, Object> createClientConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("id", key);
        config.put("customeStyles", customeStyles);
        config.put("vi", invisible ? 0 : 1);
        return config;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control: beforeClick to every listener, then click unless cancelled. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        clickListeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            EventObject click = new EventObject(this);
            clickListeners.forEach(l -> l.click(click));
        }
    }

    /** Drops these listeners from each list of listeners the control (of whatever type) keeps. */
    public void removeListeners(Collection<?> listeners) {
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType()) && field.getName().toLowerCase().endsWith("listeners")) {
                    try {
                        field.setAccessible(true);
                        ((List<?>) field.get(this)).removeAll(listeners);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks the item of this control (a toolbar button or dropdown item). */
    public boolean fireItemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        new ArrayList<>(itemClickListeners).forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        new ArrayList<>(itemClickListeners).forEach(l -> l.itemClick(event));
        return true;
    }
}

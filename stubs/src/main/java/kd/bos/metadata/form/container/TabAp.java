/*
 * Stand-in for the host platform's API (not the platform): the metadata of a tab control; createControl gives the control metadata a form loads ({id, items, vi: 0 when hidden, ...}).
 */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Tab;
import kd.bos.metadata.form.ControlAp;

public class TabAp extends ControlAp<Tab> {

    private final List<ControlAp<?>> items = new ArrayList<>();
    private int tabStyle;
    private int grow;
    private int shrink;
    private boolean canSlide;
    private String customeStyles;
    private boolean hidden;
    private String visible;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getKey());
        control.put("type", "tab");
        control.put("tabStyle", tabStyle);
        control.put("grow", grow);
        control.put("shrink", shrink);
        control.put("canSlide", canSlide);
        control.put("customeStyles", customeStyles);
        control.put("visible", visible);
        if (hidden) {
            control.put("vi", 0);
        }
        control.put("items", items.stream().map(page -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", page.getKey());
            return item;
        }).collect(Collectors.toList()));
        return control;
    }
}

/*
 * Stand-in for the host platform's API (not the platform): a tab control; the stand-in keeps each tab page's name.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final Map<String, String> tabNames = new HashMap<>();
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The key of the selected tab page; null when none was selected. */
    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects the tab page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        tabSelectListeners.forEach(l -> l.tabSelected(event));
    }

    public void updateTabName(String pageId, String name) {
        tabNames.put(pageId, name);
    }

    public String getTabName(String pageId) {
        return tabNames.get(pageId);
    }
}

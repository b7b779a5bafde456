/*
 * Stand-in for the host platform's API (not the platform): a tab control; the stand-in keeps each tab page's name.
 */
package kd.bos.form.container;

import java.util.HashMap;
import java.util.Map;

public class Tab extends Container {

    private final Map<String, String> tabNames = new HashMap<>();

    public void updateTabName(String pageId, String name) {
        tabNames.put(pageId, name);
    }

    public String getTabName(String pageId) {
        return tabNames.get(pageId);
    }
}

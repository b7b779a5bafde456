/*
 * Stand-in for the host platform's API (not the platform): the list of rows picked so far in a lookup list.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class F7SelectedList extends Control {

    private final List<Object> items = new ArrayList<>();

    public List<Object> getItems() {
        return items;
    }

    public void removeAllItems() {
        items.clear();
    }
}

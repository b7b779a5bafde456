/*
 * Stand-in for the host platform's API (not the platform): a search box; the user's search (the host's enter) reaches its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user searches for the text. */
    public void enter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        listeners.forEach(l -> l.search(event));
    }
}

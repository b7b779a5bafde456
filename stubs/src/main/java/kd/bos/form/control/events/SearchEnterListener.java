/*
 * Stand-in for the host platform's API (not the platform): hears searches.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent event);
}

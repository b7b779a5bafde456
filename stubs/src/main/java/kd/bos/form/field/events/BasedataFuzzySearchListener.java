/*
 * Stand-in for the host platform's API (not the platform): hears the rows of base-data fuzzy searches.
 */
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent event);
}

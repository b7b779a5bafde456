/*
 * Stand-in for the host platform's API (not the platform): hears base-data fields about to open their lookup list.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}

/*
 * Stand-in for the host platform's API (not the platform): hears the columns a list builds.
 */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}

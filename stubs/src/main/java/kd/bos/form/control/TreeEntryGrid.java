/*
 * Stand-in for the host platform's API (not the platform): the grid of an entry whose rows are shown as a tree.
 */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}

/*
 * Stand-in for the host platform's API (not the platform): a column of a list, showing a field by its key.
 */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();
}

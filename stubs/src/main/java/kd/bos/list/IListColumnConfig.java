/*
 * Stand-in for the host platform's API (not the platform): the configuration of a list column: the field it lists.
 */
package kd.bos.list;

public interface IListColumnConfig {

    String getListFieldKey();
}

/*
 * Stand-in for the host platform's API (not the platform): one row of a DataSet.
 */
package kd.bos.algo;

public interface Row {

    String getString(String field);

    /** The value of the field as it is held. */
    default Object get(String field) {
        return getString(field);
    }
}

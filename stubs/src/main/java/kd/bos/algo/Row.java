/*
 * Stand-in for the host platform's API (not the platform): one row of a DataSet.
 */
package kd.bos.algo;

import java.util.Date;

public interface Row {

    String getString(String field);

    /** The value of the field as it is held. */
    default Object get(String field) {
        return getString(field);
    }

    /** The value of a date field. */
    default Date getDate(String field) {
        return (Date) get(field);
    }
}

/*
 * Stand-in for the host platform's API (not the platform): one row of a DataSet.
 */
package kd.bos.algo;

public interface Row {

    String getString(String field);
}

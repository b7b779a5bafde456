/*
 * Stand-in for the host platform's API (not the platform): the test a row must pass to stay in a filtered data set.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}

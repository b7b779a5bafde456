/*
 * Stand-in for the host platform's API (not the platform): the marker of an empty value in a filter.
 */
package kd.bos.orm.query;

public final class QEmptyValue {

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}

/*
 * Stand-in for the host platform's API (not the platform): the compare operators of filters.
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}

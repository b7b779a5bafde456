/*
 * Stand-in for the host platform's API (not the platform): a column of a data set, by its alias.
 */
package kd.bos.algo;

public class Field {

    private final String alias;

    public Field(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}

/*
 * Stand-in for the host platform's API (not the platform): the columns of a data set, in order.
 */
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    /** The index of the column of this alias; a name that is no column fails. */
    public int getFieldIndex(String alias) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equals(alias)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field " + alias + " in the data set");
    }
}

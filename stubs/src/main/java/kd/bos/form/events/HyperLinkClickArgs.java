/*
 * Stand-in for the host platform's API (not the platform): the user clicks a link in a list cell.
 */
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    public HyperLinkClickArgs(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}

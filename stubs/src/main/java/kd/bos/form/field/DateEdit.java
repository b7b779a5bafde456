/*
 * Stand-in for the host platform's API (not the platform): the edit of a date field; whether the
 * user must fill it is readable.
 */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

/*
 * Stand-in for the host platform's API (not the platform): a control showing HTML; its content is readable.
 */
package kd.bos.form.control;

public class Html extends Control {

    private String conent;

    public void setConent(String conent) {
        this.conent = conent;
    }

    public String getConent() {
        return conent;
    }
}

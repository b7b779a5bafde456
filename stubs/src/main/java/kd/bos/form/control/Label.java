/*
 * Stand-in for the host platform's API (not the platform): a label; the text it shows is readable.
 */
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

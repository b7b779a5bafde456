/*
 * Stand-in for the host platform's API (not the platform): a plug-in told before an embedded form shows.
 */
package kd.bos.form.control.embedform;

public interface EmbedFormListener {

    void beforeShowEmbedForm(BeforeShowEmbedFormEvent event);
}

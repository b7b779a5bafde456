/*
 * Stand-in for the host platform's API (not the platform): raised before a list exports its rows; a plug-in may cancel the export.
 */
package kd.bos.form.events;

public class BeforeExportFileEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeExportFileEvent(Object source) {
        super(source);
    }
}

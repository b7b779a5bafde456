/*
 * Stand-in for the host platform's API (not the platform): raised before a list exports its rows.
 */
package kd.bos.form.events;

public class BeforeExportFileEvent {
}

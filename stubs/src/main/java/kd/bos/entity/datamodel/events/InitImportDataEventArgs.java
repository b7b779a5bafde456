/*
 * Stand-in for the host platform's API (not the platform): raised before an import: the source rows.
 */
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs {
}

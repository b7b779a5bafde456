/*
 * Stand-in for the host platform's API (not the platform): raised as one row is imported.
 */
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}

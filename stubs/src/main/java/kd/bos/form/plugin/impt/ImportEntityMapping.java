/*
 * Stand-in for the host platform's API (not the platform): how the columns of an import file map to fields.
 */
package kd.bos.form.plugin.impt;

public class ImportEntityMapping {
}

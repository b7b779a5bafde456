/*
 * Stand-in for the host platform's API (not the platform): one bill row of an import batch: its data and where it started in the file.
 */
package kd.bos.form.plugin.impt;

public class ImportBillData {
}

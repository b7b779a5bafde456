/*
 * Stand-in for the host platform's API (not the platform): one bill row of an import request.
 */
package kd.bos.form.impt;

public class ImportBillData {
}

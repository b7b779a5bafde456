/*
 * Stand-in for the host platform's API (not the platform): the result of importing one bill row.
 */
package kd.bos.form.impt;

public class SingleBillResult {
}

/*
 * Stand-in for the host platform's API (not the platform): reads the parts of an import request.
 */
package kd.bos.form.impt;

public class ImportRequestDataResolve {
}

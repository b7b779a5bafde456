/*
 * Stand-in for the host platform's API (not the platform): the functions the save step of an import calls back.
 */
package kd.bos.form.impt.process;

public class ImportDataSaveFunction {
}

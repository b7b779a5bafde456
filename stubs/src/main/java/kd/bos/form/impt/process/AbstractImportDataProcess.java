/*
 * Stand-in for the host platform's API (not the platform): a step of an import's save chain.
 */
package kd.bos.form.impt.process;

public class AbstractImportDataProcess {
}

/*
 * Stand-in for the host platform's API (not the platform): creates the steps of an import's save chain.
 */
package kd.bos.form.impt.process.factory;

public class ImportDataProcessFactory {
}

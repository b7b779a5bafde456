/*
 * Stand-in for the host platform's API (not the platform): the order of the steps of an import's save chain.
 */
package kd.bos.form.impt.process;

public enum ImportDataProcessPriority {
}

/*
 * Stand-in for the host platform's API (not the platform): the order of the steps of an import's save chain: the rows become bills, then the bills are saved.
 */
package kd.bos.form.impt.process;

public enum ImportDataProcessPriority {
    CONVERT_DATA_ENTITY,
    SAVE_DATA_ENTITY
}

/*
 * Stand-in for the host platform's API (not the platform): the save step of an import: saves the rows of a request through a chain of processes.
 */
package kd.bos.form.impt;

public class AbstractSave {
}

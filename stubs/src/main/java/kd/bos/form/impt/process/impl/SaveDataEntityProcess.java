/*
 * Stand-in for the host platform's API (not the platform): the step of an import that saves the rows.
 */
package kd.bos.form.impt.process.impl;

public class SaveDataEntityProcess {
}

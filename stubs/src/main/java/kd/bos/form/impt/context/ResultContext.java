/*
 * Stand-in for the host platform's API (not the platform): what an import has saved and its results.
 */
package kd.bos.form.impt.context;

public class ResultContext {
}

/*
 * Stand-in for the host platform's API (not the platform): the base of plug-ins that import rows into an entity in batches.
 */
package kd.bos.form.plugin.impt;

public class BatchImportPlugin {
}

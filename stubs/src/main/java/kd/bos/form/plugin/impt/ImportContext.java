/*
 * Stand-in for the host platform's API (not the platform): the context of an import: the entity, options and the log.
 */
package kd.bos.form.plugin.impt;

public class ImportContext {
}

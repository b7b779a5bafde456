/*
 * Stand-in for the host platform's API (not the platform): the log of an import: a line per row, and whether it failed.
 */
package kd.bos.entity.plugin;

public class ImportLogger {
}

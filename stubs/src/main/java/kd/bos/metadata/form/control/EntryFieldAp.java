/*
 * Stand-in for the host platform's API (not the platform): the metadata of a field's column in an entry grid.
 */
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}

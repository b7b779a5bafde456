/*
 * Stand-in for the host platform's API (not the platform): the root of a base-data form's metadata, with the metadata of its list.
 */
package kd.bos.metadata.form;

public class BasedataFormAp extends BillFormAp {
}

/*
 * Stand-in for the host platform's API (not the platform): the metadata of a common filter column on a base-data field.
 */
package kd.bos.metadata.filter;

public class CommonBaseDataFilterColumnAp extends CommonFilterColumnAp {
}

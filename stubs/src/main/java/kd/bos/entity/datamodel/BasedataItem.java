/*
 * Stand-in for the host platform's API (not the platform): a base-data value being resolved by an import: its entity, field, search key and value, and org.
 */
package kd.bos.entity.datamodel;

public class BasedataItem {
}

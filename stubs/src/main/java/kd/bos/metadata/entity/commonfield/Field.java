/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of a field.
 */
package kd.bos.metadata.entity.commonfield;

public class Field {
}

/*
 * Stand-in for the host platform's API (not the platform): an element of design-time metadata.
 */
package kd.bos.metadata;

public class AbstractElement {
}

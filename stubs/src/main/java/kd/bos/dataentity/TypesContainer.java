/*
 * Stand-in for the host platform's API (not the platform): creates instances of classes by name.
 */
package kd.bos.dataentity;

public class TypesContainer {
}

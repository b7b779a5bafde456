/*
 * Stand-in for the host platform's API (not the platform): traces of the work of the platform.
 */
package kd.bos.dataentity.trace;

public class EntityTracer {
}

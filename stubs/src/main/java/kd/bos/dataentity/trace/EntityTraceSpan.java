/*
 * Stand-in for the host platform's API (not the platform): a span of a trace; closing it ends it.
 */
package kd.bos.dataentity.trace;

public class EntityTraceSpan {
}

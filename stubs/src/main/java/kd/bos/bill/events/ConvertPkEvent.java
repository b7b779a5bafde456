/*
 * Stand-in for the host platform's API (not the platform): raised as an import resolves the pk of a row.
 */
package kd.bos.bill.events;

public class ConvertPkEvent {
}

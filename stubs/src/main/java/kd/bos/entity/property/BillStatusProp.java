/*
 * Stand-in for the host platform's API (not the platform): the status field of a bill.
 */
package kd.bos.entity.property;

public class BillStatusProp {
}

/*
 * Stand-in for the host platform's API (not the platform): organization lists.
 */
package kd.bos.org.utils;

public class OrgBillListCommon {
}

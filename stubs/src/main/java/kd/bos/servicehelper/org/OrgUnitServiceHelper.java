/*
 * Stand-in for the host platform's API (not the platform): organizations.
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
}

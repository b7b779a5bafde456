/*
 * Stand-in for the host platform's API (not the platform): calls to the services of other apps.
 */
package kd.bos.servicehelper;

public class DispatchServiceHelper {
}

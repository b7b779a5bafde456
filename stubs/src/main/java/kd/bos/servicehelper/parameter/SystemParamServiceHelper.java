/*
 * Stand-in for the host platform's API (not the platform): the system parameters.
 */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}

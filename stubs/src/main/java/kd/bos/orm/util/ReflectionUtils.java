/*
 * Stand-in for the host platform's API (not the platform): reflection helpers.
 */
package kd.bos.orm.util;

public class ReflectionUtils {
}

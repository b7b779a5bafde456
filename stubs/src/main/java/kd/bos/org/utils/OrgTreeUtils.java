/*
 * Stand-in for the host platform's API (not the platform): organization trees.
 */
package kd.bos.org.utils;

public class OrgTreeUtils {
}

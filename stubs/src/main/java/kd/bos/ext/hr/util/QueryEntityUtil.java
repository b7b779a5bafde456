/*
 * Stand-in for the host platform's API (not the platform): the fields of an HR query entity.
 */
package kd.bos.ext.hr.util;

public class QueryEntityUtil {
}

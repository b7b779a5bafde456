/*
 * Stand-in for the host platform's API (not the platform): opens apps and their pages.
 */
package kd.bos.portal.util;

public class OpenPageUtils {
}

/*
 * Stand-in for the host platform's API (not the platform): base-data helpers.
 */
package kd.bos.base;

public class BasedataHelper {
}

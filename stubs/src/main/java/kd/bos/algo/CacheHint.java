/*
 * Stand-in for the host platform's API (not the platform): how a data set is cached; the stand-in keeps it in memory.
 */
package kd.bos.algo;

public class CacheHint {
}

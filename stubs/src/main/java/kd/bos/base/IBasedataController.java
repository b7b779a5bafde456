/*
 * Stand-in for the host platform's API (not the platform): a controller of a base entity's lookups.
 */
package kd.bos.base;

public interface IBasedataController {
}

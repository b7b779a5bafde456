/*
 * Stand-in for the host platform's API (not the platform): new ids.
 */
package kd.bos.id;

public class ID {
}

/*
 * Stand-in for the host platform's API (not the platform): what an organization tree shows.
 */
package kd.bos.org.model;

public class OrgTreeParam {
}

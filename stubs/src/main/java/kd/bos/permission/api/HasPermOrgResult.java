/*
 * Stand-in for the host platform's API (not the platform): the organizations a user has a permission in: all of
 * them, or those listed.
 */
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}

/*
 * Stand-in for the host platform's API (not the platform): the ISV of this environment. The environment is the platform vendor's own when its ISV (setting isv.id) is the vendor's (setting isv.vendor), or when neither is set.
 */
package kd.bos.servicehelper;

import java.util.Objects;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

public final class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }

    public static boolean isKingdeeISV() {
        return Objects.equals(getISVInfo().getId(), System.getProperty("isv.vendor"));
    }
}

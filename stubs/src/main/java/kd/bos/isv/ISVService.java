/*
 * Stand-in for the host platform's API (not the platform): the ISV of this environment: the setting isv.id (none by default).
 */
package kd.bos.isv;

public final class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id"));
    }
}

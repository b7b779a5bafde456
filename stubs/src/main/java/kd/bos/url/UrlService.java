/*
 * Stand-in for the host platform's API (not the platform): the address the platform is served at, from the setting "domain.contextUrl" (this machine by default).
 */
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}

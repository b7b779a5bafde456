/*
 * Stand-in for the host platform's API (not the platform): which database a statement runs on, by its route key.
 */
package kd.bos.db;

public final class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}

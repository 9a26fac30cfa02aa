// Stand-in for the platform class kd.bos.db.DBRoute: names a database by its route key.
package kd.bos.db;

import java.util.Objects;

public final class DBRoute {

    public static final DBRoute base = of("base");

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

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }
}

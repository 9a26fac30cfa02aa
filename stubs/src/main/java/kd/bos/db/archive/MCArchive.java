// Stand-in for the platform class kd.bos.db.archive.MCArchive: the archive route keys, from system property mc.archive.routes (comma separated).
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.List;

public final class MCArchive {

    private MCArchive() {
    }

    public static List<String> getArchiveRoutes() {
        List<String> routes = new ArrayList<>();
        for (String key : System.getProperty("mc.archive.routes", "").split(",")) {
            if (!key.trim().isEmpty()) {
                routes.add(key.trim());
            }
        }
        return routes;
    }

    public static boolean isArchiveRoute(String routeKey) {
        return getArchiveRoutes().contains(routeKey);
    }
}

// Stand-in for the platform class kd.bos.db.archive.LogicArchiveRoute: a logic archive route is a real archive key plus a logic suffix.
package kd.bos.db.archive;

import java.util.List;

public final class LogicArchiveRoute {

    private static final String CURRENT_DATABASE = "cur_database";

    private final String realArchiveKey;
    private final String logicSuffix;

    private LogicArchiveRoute(String realArchiveKey, String logicSuffix) {
        this.realArchiveKey = realArchiveKey;
        this.logicSuffix = logicSuffix;
    }

    /** The real key is the longest known archive key (or cur_database) that starts the route; the rest is the suffix. */
    public static LogicArchiveRoute of(String route) {
        List<String> keys = MCArchive.getArchiveRoutes();
        keys.add(CURRENT_DATABASE);
        String real = route;
        int best = -1;
        for (String key : keys) {
            if (route.startsWith(key) && key.length() > best) {
                best = key.length();
                real = key;
            }
        }
        return new LogicArchiveRoute(real, route.substring(real.length()));
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }

    public String getLogicSuffix() {
        return logicSuffix;
    }

    public boolean isCurrentArchive() {
        return CURRENT_DATABASE.equals(realArchiveKey);
    }
}

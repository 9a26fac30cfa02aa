// Stand-in for the platform enum kd.bos.db.archive.ArchiveRouteType: where archived data is kept.
package kd.bos.db.archive;

public enum ArchiveRouteType {
    DB("db"), ES("es");

    private final String key;

    ArchiveRouteType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The type of a key ('db', 'es'), ignoring case; null when none matches. */
    public static ArchiveRouteType from(String key) {
        for (ArchiveRouteType type : values()) {
            if (type.key.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }
}

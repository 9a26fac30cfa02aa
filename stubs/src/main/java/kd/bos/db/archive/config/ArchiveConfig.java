// Stand-in for the platform class kd.bos.db.archive.config.ArchiveConfig: one table taking part in an archive, the root at level 1.
package kd.bos.db.archive.config;

public class ArchiveConfig {

    private final String name;
    private final String table;
    private final String logicTable;
    private final String archiveKey;
    private final int type;
    private final String primaryKey;
    private final int level;

    ArchiveConfig(String name, String table, String logicTable, String archiveKey, int type, String primaryKey,
            int level) {
        this.name = name;
        this.table = table;
        this.logicTable = logicTable;
        this.archiveKey = archiveKey;
        this.type = type;
        this.primaryKey = primaryKey;
        this.level = level;
    }

    public static ArchiveConfig table(String name, String table, String logicTable, String archiveKey, int type,
            String primaryKey) {
        return new ArchiveConfig(name, table, logicTable, archiveKey, type, primaryKey, 1);
    }

    /** A child table whose joinField holds the parent's parentField; returns a ChildrenArchiveConfig. */
    public static ArchiveConfig childrenTable(String name, String table, String logicTable, String joinField,
            String parentField, ArchiveConfig parent, String pkField) {
        return new ChildrenArchiveConfig(name, table, logicTable, joinField, parentField, parent, pkField);
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getLogicTable() {
        return logicTable;
    }

    public String getArchiveKey() {
        return archiveKey;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public int getLevel() {
        return level;
    }
}

/*
 * Mutable holder for a database offered for archiving, pairing its key with a display name; both
 * are set by the constructor and can be replaced through setters.
 */
package kd.bos.archive.api.dto;

public class McDatabase {
    /**
     * 主键id
     */
    private String databaseKey;

    /**
     * 名称
     */
    private String name;

    public McDatabase(String databaseKey, String name) {
        this.databaseKey = databaseKey;
        this.name = name;
    }

    public String getDatabaseKey() {
        return databaseKey;
    }

    public void setDatabaseKey(String databaseKey) {
        this.databaseKey = databaseKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

// Stand-in for the platform class kd.bos.db.archive.config.ArchiveIndexConfig: the index fields of an archived table.
package kd.bos.db.archive.config;

public class ArchiveIndexConfig {

    private final String table;
    private final String[] fields;
    private boolean indexTbExists;

    public ArchiveIndexConfig(String table, String[] fields) {
        this.table = table;
        this.fields = fields;
    }

    public void setIndexTbExists(boolean indexTbExists) {
        this.indexTbExists = indexTbExists;
    }
}

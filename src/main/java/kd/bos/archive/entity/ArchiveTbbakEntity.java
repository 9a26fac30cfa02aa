/*
 * Row holder for one backup-map record: the task that made the backup, the source table name, the
 * backup table name and its clean status. Only id and mapName have getters; the other fields are
 * only set.
 */
package kd.bos.archive.entity;

/**
 * One row of a table's backup map table: the backup table made for a task.
 */
public class ArchiveTbbakEntity {

    private long id;
    private long taskid;
    private String tableName;
    private String mapName;
    private String cleanstatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTaskid(long taskid) {
        this.taskid = taskid;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public void setCleanstatus(String cleanstatus) {
        this.cleanstatus = cleanstatus;
    }
}

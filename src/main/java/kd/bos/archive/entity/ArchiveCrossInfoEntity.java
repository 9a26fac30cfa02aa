/*
 * Row holder for a task's backup record as loadCrossInfoList returns it. It carries the task id,
 * entity number, task type and archive route the backup belongs to, matching what insertCrossInfo
 * takes.
 */
package kd.bos.archive.entity;

import kd.bos.archive.enums.ArchiveTaskTypeEnum;

/**
 * A backup kept for a task (t_cbs_archi_cross_info), cleaned by ArchiveCleanService.
 */
public class ArchiveCrossInfoEntity {

    private long id;
    /**
     * Id of the task whose run kept the backup.
     */
    private long taskid;
    private String entitynumber;
    private ArchiveTaskTypeEnum tasktype;
    private String archiveRoute;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskid() {
        return taskid;
    }

    public void setTaskid(long taskid) {
        this.taskid = taskid;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public ArchiveTaskTypeEnum getTasktype() {
        return tasktype;
    }

    public void setTasktype(ArchiveTaskTypeEnum tasktype) {
        this.tasktype = tasktype;
    }

    public String getArchiveRoute() {
        return archiveRoute;
    }

    public void setArchiveRoute(String archiveRoute) {
        this.archiveRoute = archiveRoute;
    }
}

/*
 * Plain data holder for one archive log entry: its task and task type, the entity, the log text, a
 * progress type and when it was created.
 */
package kd.bos.archive.entity;

import java.util.Date;

import kd.bos.archive.enums.ArchiveTaskTypeEnum;

public class ArchiveLogEntity {

    private long id;

    /**
     * Ties the entry to an archive task id, the same kind of id the cleanup service uses to find
     * backup rows.
     */
    private long taskid;

    /**
     * Typed as ArchiveTaskTypeEnum, the enum the cleanup service compares against ARCHIVE to pick
     * a database route.
     */
    private ArchiveTaskTypeEnum tasktype;

    private String entitynumber;

    private String operationlog;

    private String progresstype;

    private Date createtime;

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

    public ArchiveTaskTypeEnum getTasktype() {
        return tasktype;
    }

    public void setTasktype(ArchiveTaskTypeEnum tasktype) {
        this.tasktype = tasktype;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getOperationlog() {
        return operationlog;
    }

    public void setOperationlog(String operationlog) {
        this.operationlog = operationlog;
    }

    public String getProgresstype() {
        return progresstype;
    }

    public void setProgresstype(String progresstype) {
        this.progresstype = progresstype;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}

/*
 * Row holder for one archive task: entity, rule id, type, current node and status, plus tree links
 * and counters. ArchiveTaskRepository inserts it, filling a new id and defaulting a null node or
 * status. It moves node and status by compare-and-set and adjusts the counters through increment
 * and set calls on the task id.
 */
package kd.bos.archive.entity;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;

/**
 * One archive task (t_cbs_archi_task). A parentid of 0 marks a root task.
 */
public class ArchiveTaskEntity {

    private long id;
    private String entitynumber;
    /**
     * Id of the rule; cascade child tasks get the parent's.
     */
    private long configid;
    private ArchiveTaskTypeEnum tasktype;
    /**
     * A null node at insert is stored as TASKSTART.
     */
    private ArchiveTaskNodeEnum tasknode;
    /**
     * A null status at insert is stored as UNEXECUTED. updateCascade moves EXECUTING back to
     * UNEXECUTED and leaves the node as it is.
     */
    private ArchiveTaskStatusEnum taskstatus;
    /**
     * Overwritten in the table by updateIndex.
     */
    private long index;
    private long parentid;
    private long rootid;
    /**
     * Copied to the child tasks that insertCascadeTask creates.
     */
    private long schedulercdid;
    /**
     * An int, unlike the long counts. decrBarriercount lowers it by one and updateBarriercount
     * sets it outright.
     */
    private int barriercount;
    /**
     * Grows in the table through incTotalCount.
     */
    private long totalcount;
    private String progresssign;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public long getConfigid() {
        return configid;
    }

    public void setConfigid(long configid) {
        this.configid = configid;
    }

    public ArchiveTaskTypeEnum getTasktype() {
        return tasktype;
    }

    public void setTasktype(ArchiveTaskTypeEnum tasktype) {
        this.tasktype = tasktype;
    }

    public ArchiveTaskNodeEnum getTasknode() {
        return tasknode;
    }

    public void setTasknode(ArchiveTaskNodeEnum tasknode) {
        this.tasknode = tasknode;
    }

    public ArchiveTaskStatusEnum getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(ArchiveTaskStatusEnum taskstatus) {
        this.taskstatus = taskstatus;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public long getParentid() {
        return parentid;
    }

    public void setParentid(long parentid) {
        this.parentid = parentid;
    }

    public long getRootid() {
        return rootid;
    }

    public void setRootid(long rootid) {
        this.rootid = rootid;
    }

    public long getSchedulercdid() {
        return schedulercdid;
    }

    public void setSchedulercdid(long schedulercdid) {
        this.schedulercdid = schedulercdid;
    }

    public int getBarriercount() {
        return barriercount;
    }

    public void setBarriercount(int barriercount) {
        this.barriercount = barriercount;
    }

    public long getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(long totalcount) {
        this.totalcount = totalcount;
    }

    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }
}

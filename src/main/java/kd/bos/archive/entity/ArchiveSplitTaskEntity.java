/*
 * Row holder for one split of a task's keys: its task and entity, the node it has reached, its
 * index and page size, the first and last key of the page, and a progress sign.
 * ArchiveSplitTaskRepository inserts these rows together and lists them by index and page. It
 * advances their node one by one with a compare-and-set on the current node.
 */
package kd.bos.archive.entity;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;

/**
 * One page of a task's keys (t_cbs_archi_splittask); head and tail pk are null for ES splits.
 */
public class ArchiveSplitTaskEntity {

    private long id;
    private long taskid;
    private String entitynumber;
    /**
     * Advanced in the table by setNextTaskNode, which changes the row only while it still holds
     * the expected node.
     */
    private ArchiveTaskNodeEnum tasknode;
    private long index;
    private long pagesize;
    /**
     * Keys are held as strings whatever their column type, and are null when the split has no key
     * pair.
     */
    private String headpk;
    private String tailpk;
    /**
     * Held as stored text; this class does not read its meaning.
     */
    private String progresssign;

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

    public ArchiveTaskNodeEnum getTasknode() {
        return tasknode;
    }

    public void setTasknode(ArchiveTaskNodeEnum tasknode) {
        this.tasknode = tasknode;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public long getPagesize() {
        return pagesize;
    }

    public void setPagesize(long pagesize) {
        this.pagesize = pagesize;
    }

    public String getHeadpk() {
        return headpk;
    }

    public void setHeadpk(String headpk) {
        this.headpk = headpk;
    }

    public String getTailpk() {
        return tailpk;
    }

    public void setTailpk(String tailpk) {
        this.tailpk = tailpk;
    }

    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }
}

/*
 * Carries one archive log entry: its own id, the task it belongs to, a root id, the entity, the
 * message text, a progress type and a timestamp. ArchiveLogPublish fills it through the full
 * constructor and turns it into JSON with Jackson, which reads the getters, so renaming a getter
 * changes the field names in the message. The no-argument constructor and setters let a reader
 * rebuild the object from that JSON.
 */
package kd.bos.archive.mq;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.xdb.util.DateUtil;

public class ArchiveLogBody implements Serializable {

    private long id;
    private long taskId;
    private long rootId;
    private String entityName;
    private String log;
    private String progresstype;
    private Date date;

    public ArchiveLogBody() {
    }

    public ArchiveLogBody(long id, long taskId, long rootId, String entityName, String log, String progresstype, Date date) {
        this.id = id;
        this.taskId = taskId;
        this.rootId = rootId;
        this.entityName = entityName;
        this.log = log;
        this.progresstype = progresstype;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getRootId() {
        return rootId;
    }

    public void setRootId(long rootId) {
        this.rootId = rootId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getProgresstype() {
        return progresstype;
    }

    public void setProgresstype(String progresstype) {
        this.progresstype = progresstype;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // Formats the timestamp to millisecond precision, so date must be set before calling;
        // rootId is left out of the text.
        SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(date) +
                ", id:" + id +
                ", taskId:" + taskId +
                ", entityName:" + entityName +
                ", progresstype:=" + progresstype +
                ", log=" + log;
    }
}

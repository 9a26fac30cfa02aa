/*
 * Mutable bean describing the outcome of one archive task run: the entity and entry it covered,
 * the task and run-record ids, the table queried and how many records succeeded. Instances are
 * filled through setters and gathered into a ScheduleResultInfo list; numeric fields left unset
 * stay 0 and string fields stay null.
 */
package kd.bos.archive.api.dto;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class TaskResultInfo {
    /**
     * 任务结果
     */
    private String result;

    /**
     * 实体标识
     */
    private String entityName;

    /**
     * 分录标识
     */
    private String rootEntityName;

    /**
     * 归档任务id
     */
    private long taskId;

    /***
     * 归档任务执行记录id
     */
    private long scheduleRcdId;

    /**
     * 查询数据的表
     */
    private String archiveRoute;

    /**
     * 成功的数量
     */
    private long count;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getRootEntityName() {
        return rootEntityName;
    }

    public void setRootEntityName(String rootEntityName) {
        this.rootEntityName = rootEntityName;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getScheduleRcdId() {
        return scheduleRcdId;
    }

    public void setScheduleRcdId(long scheduleRcdId) {
        this.scheduleRcdId = scheduleRcdId;
    }

    public String getArchiveRoute() {
        return archiveRoute;
    }

    public void setArchiveRoute(String archiveRoute) {
        this.archiveRoute = archiveRoute;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Output lists every field name and value by reflection, so a field added later shows up in
     * the text without editing this method.
     */
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}

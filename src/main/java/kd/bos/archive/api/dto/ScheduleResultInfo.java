/*
 * Groups the task results of one archive schedule under its id, as a mutable bean filled through
 * setters.
 */
package kd.bos.archive.api.dto;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ScheduleResultInfo {
    /***
     * 归档计划id
     */
    private long scheduleId;

    /**
     * 归档任务结果信息列表
     */
    private List<TaskResultInfo> taskResultInfoList;

    public long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public List<TaskResultInfo> getTaskResultInfoList() {
        return taskResultInfoList;
    }

    public void setTaskResultInfoList(List<TaskResultInfo> taskResultInfoList) {
        this.taskResultInfoList = taskResultInfoList;
    }

    /**
     * ReflectionToStringBuilder reads each field by reflection, so the list is rendered with its
     * elements' own toString, which for TaskResultInfo is reflective as well.
     */
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}

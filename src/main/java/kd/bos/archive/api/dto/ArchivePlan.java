/*
 * Immutable schedule for an archive plan: start and end time, repeat mode and period, all fixed in
 * the constructor and read back through getters.
 */
package kd.bos.archive.api.dto;

import java.util.Date;

import kd.bos.archive.api.ArchiveRepeatModeEnum;

public class ArchivePlan {
    /**
     * 归档计划任务, 开始时间
     */
    private final Date startTime;
    /**
     * 归档计划任务, 结束时间
     */
    private final Date endTime;
    /**
     * 归档计划任务, 重复方式
     */
    private final ArchiveRepeatModeEnum repeatModeEnum;
    /**
     * 数值（只有当选择除“不重复”之外的其他选项时才有效果）
     */
    private final int period;

    /**
     * Values are stored as passed, without checks; Date is mutable and only its reference is kept,
     * so a caller changing a passed Date later changes this plan too.
     */
    public ArchivePlan(Date startTime, Date endTime, ArchiveRepeatModeEnum repeatModeEnum, int period) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.repeatModeEnum = repeatModeEnum;
        this.period = period;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public ArchiveRepeatModeEnum getRepeatModeEnum() {
        return repeatModeEnum;
    }

    public int getPeriod() {
        return period;
    }
}

package kd.bos.archive.api;

/**
 * 归档计划任务，重复方式
 *
 */
public enum ArchiveRepeatModeEnum {
    /**
     * 不重复
     */
    NONE,
    /**
     * 按分钟重复
     */
    ByMinutes,
    /**
     * 按小时重复
     */
    ByHours,
    /**
     * 按天重复
     */
    ByDays,
    /**
     * 按星期重复
     */
    ByWeeks,
    /**
     * 按月重复
     */
    ByMonths,
    /**
     * 按年重复
     */
    ByYears
}

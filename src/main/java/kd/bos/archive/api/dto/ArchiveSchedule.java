/*
 * Carries one archive schedule as ArchiveScheduleApiImpl stores it: the t_cbs_archi_schedule row
 * gives id, name, enable and the plan, and archiveRuleList holds the rules linked through
 * t_cbs_archi_scheduleentry, in entry order. On a fresh add the list is the very list the caller
 * passed, null included.
 */
package kd.bos.archive.api.dto;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * 归档计划
 */
public class ArchiveSchedule {
    /**
     * 归档计划id
     */
    private long id;
    /**
     * 计划名称
     */
    private String name;
    /**
     * 计划安排
     */
    private ArchivePlan archivePlan;
    /**
     * 包含的归档规则
     */
    private List<ArchiveRule> archiveRuleList;
    /**
     * 是否启用
     */
    private boolean enable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArchivePlan getArchivePlan() {
        return archivePlan;
    }

    public void setArchivePlan(ArchivePlan archivePlan) {
        this.archivePlan = archivePlan;
    }

    public List<ArchiveRule> getArchiveRuleList() {
        return archiveRuleList;
    }

    public void setArchiveRuleList(List<ArchiveRule> archiveRuleList) {
        this.archiveRuleList = archiveRuleList;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        // Includes the whole rule list, each rule printed through its own toString.
        return ReflectionToStringBuilder.toString(this);
    }
}

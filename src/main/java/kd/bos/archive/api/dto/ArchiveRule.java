/*
 * Carries one archive rule as ArchiveRuleApiImpl reads and writes it in t_cbs_archi_config. The
 * filter type sets its shape: a bill rule carries its entityName and is named after it, while a
 * custom rule has none. filterCondDesc is the plain text that the service wraps into JSON under
 * the filter-type key. archiveDatabase is null when the rule points at no database or the join
 * finds none.
 */
package kd.bos.archive.api.dto;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;

/**
 * 归档规则
 */
public class ArchiveRule {
    /**
     * 归档规则id
     */
    private long id;
    /**
     * 规则名称
     */
    private String name;
    /**
     * 单据标识, 单据规则才有
     */
    private String entityName;
    /**
     * 规则类型: 单据或自定义
     */
    private ArchiveConfigFilterTypeEnum filterType;
    /**
     * 归档库
     */
    private ArchiveDatabase archiveDatabase;
    /**
     * 归档过滤条件
     */
    private String filterCondDesc;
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

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public ArchiveConfigFilterTypeEnum getFilterType() {
        return filterType;
    }

    public void setFilterType(ArchiveConfigFilterTypeEnum filterType) {
        this.filterType = filterType;
    }

    public ArchiveDatabase getArchiveDatabase() {
        return archiveDatabase;
    }

    public void setArchiveDatabase(ArchiveDatabase archiveDatabase) {
        this.archiveDatabase = archiveDatabase;
    }

    public String getFilterCondDesc() {
        return filterCondDesc;
    }

    public void setFilterCondDesc(String filterCondDesc) {
        this.filterCondDesc = filterCondDesc;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        // The nested archive database is printed through its own toString.
        return ReflectionToStringBuilder.toString(this);
    }
}

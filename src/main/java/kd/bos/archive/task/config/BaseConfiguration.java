/*
 * Holds the task and rule state that every archive configuration shares and exposes it through
 * getters. The constructor sets only the task and its entity number; subclasses fill the rule,
 * entity type, main table and routes. It can also create a plugin instance from a class name.
 */
package kd.bos.archive.task.config;

import java.io.Serializable;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * 归档任务配置的公共部分
 */
public abstract class BaseConfiguration implements Serializable {

    protected ArchiveTaskEntity taskEntity;
    protected String entitynumber;
    protected ArchiveConfigEntity configEntity;
    protected IDataEntityType rootDT;
    protected String mainTable;
    protected DBRoute route;
    protected DBRoute fromRoute;

    public BaseConfiguration(ArchiveTaskEntity taskEntity) {
        this.taskEntity = taskEntity;
        this.entitynumber = taskEntity.getEntitynumber();
    }

    /**
     * The custom condition text is the class name of an ArchivePlugin; blank text gives null.
     */
    protected ArchivePlugin cast2ArchivePlugin(String condition) {
        if (StringUtils.isBlank(condition)) {
            return null;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The thread's context class loader is tried first, falling back to this class's
            // loader. The named class is initialized and must have an accessible no-argument
            // constructor.
            Class<?> clazz = Class.forName(condition.trim(), true, loader != null ? loader : getClass().getClassLoader());
            return (ArchivePlugin) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any failure, from a missing class to a failed cast, is rethrown wrapped by
            // ExceptionUtil.
            throw ExceptionUtil.wrap(e);
        }
    }

    public ArchiveTaskEntity getTaskEntity() {
        return taskEntity;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public ArchiveConfigEntity getConfigEntity() {
        return configEntity;
    }

    public IDataEntityType getRootDT() {
        return rootDT;
    }

    public String getMainTable() {
        return mainTable;
    }

    public DBRoute getFromRoute() {
        return fromRoute;
    }
}

/*
 * Carries one archive database as ArchiveDatabaseApiImpl reads it from a t_cbs_archi_database row:
 * id from fid, name from fname, dbKey from fdatabase and desc from fdescription. The setters
 * change only this object, and saving goes through the service.
 */
package kd.bos.archive.api.dto;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * 归档库
 */
public class ArchiveDatabase {
    /**
     * 归档库id
     */
    private long id;
    /**
     * 名称
     */
    private String name;
    /**
     * 数据库key
     */
    private String dbKey;
    /**
     * 描述
     */
    private String desc;

    public ArchiveDatabase(long id, String name, String dbKey, String desc) {
        this.id = id;
        this.name = name;
        this.dbKey = dbKey;
        this.desc = desc;
    }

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

    public String getDbKey() {
        return dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, so a new field shows up here without editing this
        // method.
        return ReflectionToStringBuilder.toString(this);
    }
}

/*
 * Plain data holder for one archive detail record, one table of an entity's archive configuration;
 * ArchiveDetailUpgradUtil fills it from an ArchiveConfig and stores it.
 */
package kd.bos.archive.entity;

import java.util.Date;

public class ArchiveDetailEntity {

    private long id;

    private String name;

    private String entitynumber;

    private String tablename;

    private String joinfield;

    /**
     * For a top-level table this holds the table's own primary key; for a child table, the parent
     * field of the child config.
     */
    private String parentfield;

    /**
     * Set only for child tables, to the parent config's table; joinfield and pkfield are likewise
     * filled only for child tables.
     */
    private String parenttable;

    private Date createtime;

    private Date updatetime;

    /**
     * Holds the name of an AttributeEnum constant for lang, group, lk, tc or wb child tables, an
     * empty string for other child tables, and is left unset for top-level tables.
     */
    private String atrribute;

    private String pkfield;

    /**
     * Logic table name and primary key are copied unchanged from the config.
     */
    private String logictablename;

    private String primarykey;

    private int level;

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

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getJoinfield() {
        return joinfield;
    }

    public void setJoinfield(String joinfield) {
        this.joinfield = joinfield;
    }

    public String getParentfield() {
        return parentfield;
    }

    public void setParentfield(String parentfield) {
        this.parentfield = parentfield;
    }

    public String getParenttable() {
        return parenttable;
    }

    public void setParenttable(String parenttable) {
        this.parenttable = parenttable;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }

    public String getAtrribute() {
        return atrribute;
    }

    public void setAtrribute(String atrribute) {
        this.atrribute = atrribute;
    }

    public String getPkfield() {
        return pkfield;
    }

    public void setPkfield(String pkfield) {
        this.pkfield = pkfield;
    }

    public String getLogictablename() {
        return logictablename;
    }

    public void setLogictablename(String logictablename) {
        this.logictablename = logictablename;
    }

    public String getPrimarykey() {
        return primarykey;
    }

    public void setPrimarykey(String primarykey) {
        this.primarykey = primarykey;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}

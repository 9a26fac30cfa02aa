// Stand-in for the platform class kd.bos.db.archive.config.ChildrenArchiveConfig: a table joined to a parent table, one level below it.
package kd.bos.db.archive.config;

public class ChildrenArchiveConfig extends ArchiveConfig {

    private final String joinField;
    private final String parentField;
    private final ArchiveConfig parent;
    private boolean langTable;
    private boolean groupTable;
    private boolean lkTable;
    private boolean tcTable;
    private boolean wbTable;

    ChildrenArchiveConfig(String name, String table, String logicTable, String joinField, String parentField,
            ArchiveConfig parent, String pkField) {
        super(name, table, logicTable, parent == null ? null : parent.getArchiveKey(), 0, pkField,
                parent == null ? 0 : parent.getLevel() + 1);
        this.joinField = joinField;
        this.parentField = parentField;
        this.parent = parent;
    }

    public ArchiveConfig getParent() {
        return parent;
    }

    public String getParentField() {
        return parentField;
    }

    public String getJoinField() {
        return joinField;
    }

    public String getPKField() {
        return getPrimaryKey();
    }

    public void setLangTableConfig() {
        langTable = true;
    }

    public boolean isLangTableConfig() {
        return langTable;
    }

    public void setGroupTableConfig() {
        groupTable = true;
    }

    public boolean isGroupTableConfig() {
        return groupTable;
    }

    public void setLkTableConfig() {
        lkTable = true;
    }

    public boolean isLkTableConfig() {
        return lkTable;
    }

    public void setTcTableConfig() {
        tcTable = true;
    }

    public boolean isTcTableConfig() {
        return tcTable;
    }

    public void setWbTableConfig() {
        wbTable = true;
    }

    public boolean isWbTableConfig() {
        return wbTable;
    }
}

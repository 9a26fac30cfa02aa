/*
 * Holds an immutable table, field and type triple for one archive index, of which only the field
 * has a getter.
 */
package kd.bos.archive.task.config;

/**
 * 归档索引定义：表、字段、字段类型
 */
public class ArchiveIndexDefine {

    private final String table;
    private final String field;
    private final ArchiveFieldType type;

    public ArchiveIndexDefine(String table, String field, ArchiveFieldType type) {
        this.table = table;
        this.field = field;
        this.type = type;
    }

    public String getField() {
        return field;
    }
}

/*
 * Lists the four value types an archive index field can have.
 */
package kd.bos.archive.task.config;

/**
 * 归档索引字段类型
 */
public enum ArchiveFieldType {
    INTEGER, STRING, DATE, LONG
}

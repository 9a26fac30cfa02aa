/*
 * Names the two outcomes of an archive or restore task.
 */
package kd.bos.archive.task.resultnotify;

/**
 * 归档、解档任务结果
 */
public enum ArchiveResultEnum {
    SUCCESS, FAILED
}

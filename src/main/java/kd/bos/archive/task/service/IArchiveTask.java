/*
 * Declares the single entry point of a task step, which may throw any exception.
 */
package kd.bos.archive.task.service;

/**
 * A task step run by the task container.
 */
public interface IArchiveTask {

    void archive() throws Exception;
}

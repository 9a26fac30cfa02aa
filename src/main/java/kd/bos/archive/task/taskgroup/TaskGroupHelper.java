/*
 * Starts a cross-mode task group with a new communication, blocks until the group finishes, and
 * returns that communication so the caller can check whether it failed.
 */
package kd.bos.archive.task.taskgroup;

import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.taskgroup.communication.Communication;

public class TaskGroupHelper {

    public static Communication taskGroupStart(Writer writer, Reader reader, BaseConfiguration configuration, String taskGroupMark) throws InterruptedException {
        Communication communication = new Communication();
        TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(writer, reader, configuration, communication, taskGroupMark, true);
        pkGroupExecutor.doStart();
        return communication;
    }
}

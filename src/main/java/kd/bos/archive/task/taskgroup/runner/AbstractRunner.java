/*
 * Holds what both runners need: the Communication they report their end or failure to, which must
 * be set before run, and the task id.
 */
package kd.bos.archive.task.taskgroup.runner;

import kd.bos.archive.task.taskgroup.communication.Communication;

/**
 * Members shared by the reader and writer runners.
 */
public abstract class AbstractRunner implements Runnable {

    protected Communication runnerCommunication;
    private long taskId;

    public void setRunnerCommunication(Communication runnerCommunication) {
        this.runnerCommunication = runnerCommunication;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }
}

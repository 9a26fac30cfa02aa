/*
 * Wraps a TaskContainer as a Runnable for a worker thread. It logs the start, renames the current
 * thread after the entity number, and runs the container. Anything that still escapes start is
 * logged and published, and the end is logged in every case.
 */
package kd.bos.archive.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.mq.ArchiveLogPublish;

/**
 * 线程任务：
 * 1、重命名线程；
 * 2、启动任务容器执行，记录异常
 */
public class TaskContainerRunner implements Runnable, ArchiveLogable {

    /**
     * The container does the real work; the entity here serves only for logging and the thread
     * name.
     */
    private final TaskContainer taskContainer;
    private final ArchiveTaskEntity taskEntity;

    public TaskContainerRunner(TaskContainer taskContainer, ArchiveTaskEntity taskEntity) {
        this.taskContainer = taskContainer;
        this.taskEntity = taskEntity;
    }

    @Override
    public void run() {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler begin,entitynumber:{0}, taskId:{1}",
            taskEntity.getEntitynumber(), taskEntity.getId()));
        // start already catches failures inside its own try. This catch covers what escapes its
        // catch or finally blocks, such as an exception from the failure handler or from the
        // handover.
        try {
            // 重命名线程， 便于查看
            Thread.currentThread().setName("ARCHIVE-TaskContainerRunner-" + taskEntity.getEntitynumber());

            // 开始执行
            taskContainer.start();
        } catch (Throwable e) {
            // The stack trace is rendered into the message so the published log carries it, not
            // only the local error log.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            String error = MessageFormat.format("ArchiveTaskHandler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
            ArchiveUtil.logError(error, e);
            // This uses the same source tag as the container's own failure handler, with the task
            // id in both id arguments.
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getId(), taskEntity.getEntitynumber(),
                error,
                "MOVINGHANDLER");
        }

        // Runs after the try/catch, so the end line is logged whether start returned normally or
        // threw.
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler end,entitynumber:{0}, taskId:{1}",
            taskEntity.getEntitynumber(), taskEntity.getId()));
    }
}

/*
 * Runs one archive, unarchive, clean, sync or move task end to end. It builds the task's
 * configuration, has TaskContainerHelper wire a chain of services behind a StartService, and then
 * calls archive on that start service. Any Throwable is passed to
 * TaskContainerHelper.catchContainerThrowable, and then the dispatcher is asked for a delayed
 * retry. Whether the task succeeds or fails, the entity's archive and index configuration reloads
 * are notified, and the task is handed back to the dispatcher with its lock.
 */
package kd.bos.archive.task;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.ConfigurationFactory;
import kd.bos.archive.task.service.StartService;
import kd.bos.context.RequestContext;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.dlock.DLock;

/**
 * 归档、解档、数据清理、迁移的任务容器； <br>
 * 容器的概念：任务的处理服务是有先后顺序的，每个处理服务保存下一个处理服务引用； <br>
 * 主要是ES日志实体和分库分表的DB实体采用不一样的服务链；
 * 注意：移动到归档云或数据中心的同步任务使用另一个服务链
 */
public class TaskContainer {

    /** 任务调度器 */
    private final ArchiveService dispatcher;
    /** 任务对象： 注意！！！不要随意给任务对象赋值。 */
    private final ArchiveTaskEntity taskEntity;
    /** 分布式锁 */
    private final DLock lock;
    /** RequestContext */
    private final RequestContext rc;

    public TaskContainer(ArchiveService dispatcher, ArchiveTaskEntity taskEntity, DLock lock, RequestContext rc) {
        this.dispatcher = dispatcher;
        this.taskEntity = taskEntity;
        this.lock = lock;
        this.rc = rc;
    }

    public void start() {
        // Declared before the try so the catch block can pass it on. If createConfig itself
        // throws, null reaches the failure handler, which then skips the DB result notification.
        BaseConfiguration configuration = null;
        try {
            // 准备配置
            configuration = ConfigurationFactory.createConfig(taskEntity);

            StartService startService = new StartService(taskEntity);
            TaskContainerHelper.handleServiceCallChain(startService, taskEntity, configuration);
            // 开始处理数据迁移存储
            startService.archive();
        } catch (Throwable e) { // 进行异常捕获处理
            // Catching Throwable rather than Exception means Errors are also marked as failures
            // and scheduled for retry, and the finally block still runs.
            TaskContainerHelper.catchContainerThrowable(e, taskEntity, configuration);

            // 异常情况下延迟重试
            dispatcher.delayScheduleRetryTask(taskEntity, rc);
        } finally {
            // This sits in finally, so both reload notifications fire on success and failure
            // alike, always before the handover below.
            DBArchiveManager.get().notifyReloadArchiveConfig(taskEntity.getEntitynumber());
            DBArchiveManager.get().notifyReloadArchiveIndexConfig(taskEntity.getEntitynumber());

            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler onHandOver,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));

            // 执行任务状态移动
            dispatcher.onHandOver(taskEntity, lock, rc, true);
        }
    }
}

/*
 * Runs archive tasks on this node. start builds a scanner thread, a fixed pool of mover threads
 * and a retry timer. The scanner loops over enabled accounts, fires due schedules and puts every
 * UNEXECUTED task it may move into an in-memory queue. Movers take tasks from that queue, lock per
 * account and entity, recheck the stored status and run each task in a TaskContainerRunner.
 * movingIds keeps a task from being queued twice, the lock is released by onHandOver or by move,
 * and heartBeat lets retries wake the scanner early.
 */
package kd.bos.archive.service;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.changetask.ArchiveChangeTaskNotifier;
import kd.bos.archive.changetask.ChangeTaskInfo;
import kd.bos.archive.clean.ArchiveCleanService;
import kd.bos.archive.config.AccountArchiveConfigService;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogConsumer;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.TaskContainer;
import kd.bos.archive.task.TaskContainerRunner;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;

/**
 * 归档任务调度器：按账套扫描待执行任务，交给移动线程执行；任务交接、失败延迟重试
 */
public final class ArchiveService implements ArchiveLogable {
    private static final ArchiveService instance = new ArchiveService();

    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Starts with no permits, so each release cuts the scanner's current wait short.
     */
    private final Semaphore heartBeat = new Semaphore(0);
    private final BlockingQueue<Moving> queue = new LinkedBlockingQueue<>();
    /** 本节点已排队或执行中的任务 */
    private final Set<Long> movingIds = ConcurrentHashMap.newKeySet();
    /**
     * Counts retry attempts per task id. An entry is dropped once the limit is exceeded or the
     * task is seen as SUCCESS in onHandOver.
     */
    private final Map<Long, Integer> retryTimes = new ConcurrentHashMap<>();
    /**
     * Holds one RequestContext per account id. rcList collects the same contexts and is the list
     * given to ArchiveCleanService, so it also receives contexts for accounts first seen in later
     * scans.
     */
    private final Map<String, RequestContext> accountRcs = new ConcurrentHashMap<>();
    private final List<RequestContext> rcList = new CopyOnWriteArrayList<>();
    private ExecutorService scanner;
    private ExecutorService movers;
    private ScheduledExecutorService retryTimer;

    private static final class Moving {
        final ArchiveTaskEntity taskEntity;
        final RequestContext rc;

        Moving(ArchiveTaskEntity taskEntity, RequestContext rc) {
            this.taskEntity = taskEntity;
            this.rc = rc;
        }
    }

    public static ArchiveService get() {
        return instance;
    }

    public synchronized void start() {
        // The compare-and-set, together with synchronized, makes a second start a no-op until stop
        // has run.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        int threads = ArchiveServiceConfig.getArchiveMovingThreads();
        scanner = Executors.newSingleThreadExecutor(r -> daemon(r, "ARCHIVE-Scanner"));
        movers = Executors.newFixedThreadPool(threads, r -> daemon(r, "ARCHIVE-Mover"));
        retryTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "ARCHIVE-Retry"));
        // Contexts for the accounts enabled at start are created before ArchiveCleanService.start
        // receives rcList.
        for (String accountId : AccountArchiveConfigService.get().getEnableAccountIds()) {
            rcOf(accountId);
        }
        ArchiveLogConsumer.subscribe();
        scanner.execute(this::scanLoop);
        for (int i = 0; i < threads; i++) {
            movers.execute(this::moveLoop);
        }
        ArchiveCleanService.start(rcList);
        log.info("ArchiveService started, moving threads:" + threads);
    }

    public synchronized void stop() {
        if (!started.compareAndSet(true, false)) {
            return;
        }
        // Releasing a permit wakes the scanner from its timed wait so it sees that started is
        // false.
        heartBeat.release();
        scanner.shutdown();
        movers.shutdown();
        retryTimer.shutdownNow();
        try {
            // Movers poll the queue with the moving interval as the timeout, so one interval plus
            // a second gives them time to notice the stop.
            long wait = ArchiveServiceConfig.getMovingInterval() + 1000L;
            // The non-short-circuit | makes both awaits run even when the first one times out.
            if (!scanner.awaitTermination(wait, TimeUnit.MILLISECONDS) | !movers.awaitTermination(wait, TimeUnit.MILLISECONDS)) {
                scanner.shutdownNow();
                movers.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ArchiveCleanService.stop();
        ArchiveLogConsumer.unsubscribe();
        // Clearing the queue and the ids lets a later start requeue tasks from scratch.
        queue.clear();
        movingIds.clear();
        log.info("ArchiveService stopped");
    }

    public void fireHeartBeat(ChangeTaskInfo info) {
        if (started.get()) {
            heartBeat.release();
        }
    }

    /**
     * 失败任务在延迟后改回待执行，超过重试上限则保持失败
     */
    public void delayScheduleRetryTask(ArchiveTaskEntity taskEntity, RequestContext rc) {
        if (!ArchiveServiceConfig.isTaskAbortRetryEnable() || !started.get()) {
            return;
        }
        long taskId = taskEntity.getId();
        // times counts calls per task. With an up limit of 3, calls one to three each schedule a
        // retry, and the fourth call removes the counter, logs limit 3 and leaves the task FAILED.
        // The first retry waits getTaskRetryDelayTime, and later ones wait
        // getTaskRetryTimeInterval.
        int times = retryTimes.merge(taskId, 1, Integer::sum);
        if (times > ArchiveServiceConfig.getTaskRetryUpLimitTimes()) {
            retryTimes.remove(taskId);
            ArchiveLogPublish.get().publishLog(taskId, taskId, taskEntity.getEntitynumber(),
                MessageFormat.format("ArchiveService retry up limit times:{0}, task stays failed", times - 1), "RETRY");
            return;
        }
        long delay = times == 1 ? ArchiveServiceConfig.getTaskRetryDelayTime() : ArchiveServiceConfig.getTaskRetryTimeInterval();
        retryTimer.schedule(() -> {
            try {
                // The timer thread runs without the caller's request context, so that context is
                // installed before the repository is used.
                RequestContext.copyAndSet(rc);
                // Only a task that is still FAILED is reset. If its status already changed,
                // nothing is logged and the scanner isn't woken.
                if (ArchiveTaskRepository.get().setNextTaskstatus(taskId, ArchiveTaskStatusEnum.FAILED, ArchiveTaskStatusEnum.UNEXECUTED)) {
                    ArchiveLogPublish.get().publishLog(taskId, taskId, taskEntity.getEntitynumber(),
                        MessageFormat.format("ArchiveService retry times:{0}", times), "RETRY");
                    fireHeartBeat(null);
                }
            } catch (Throwable e) {
                log.error("ArchiveService retry task error, taskId:" + taskId, e);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * 任务交接：停在中途（如栅栏等待）的任务交还给扫描，然后释放锁
     */
    public void onHandOver(ArchiveTaskEntity taskEntity, DLock lock, RequestContext rc, boolean relay) {
        long taskId = taskEntity.getId();
        try {
            // Uses the stored state rather than the entity passed in.
            ArchiveTaskEntity cur = ArchiveTaskRepository.get().loadTask(taskId);
            if (cur != null) {
                // With relay on, a task that is still EXECUTING and not at TASKEND goes back to
                // UNEXECUTED, so a later scan queues it again.
                if (relay && ArchiveServiceConfig.isEnableRelay() && cur.getTaskstatus() == ArchiveTaskStatusEnum.EXECUTING
                        && cur.getTasknode() != ArchiveTaskNodeEnum.TASKEND) {
                    ArchiveTaskRepository.get().setNextTaskstatus(taskId, ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.UNEXECUTED);
                }
                if (cur.getTaskstatus() == ArchiveTaskStatusEnum.SUCCESS) {
                    retryTimes.remove(taskId);
                }
            }
        } finally {
            // The id and the lock are released even if loading throws. Because the id is removed
            // here first, move finds it gone and doesn't unlock a second time.
            movingIds.remove(taskId);
            lock.unlock();
        }
    }

    public void submitChangeTask(String entitynumber) {
        ArchiveChangeTaskNotifier.fireChangeTask(new ChangeTaskInfo(RequestContext.get().getAccountId(), entitynumber));
    }

    private void scanLoop() {
        while (started.get()) {
            try {
                scan();
                // Waits up to the scan interval or until a heartbeat arrives. Draining afterwards
                // folds every release that arrived during the scan into this single early wake.
                heartBeat.tryAcquire(ArchiveServiceConfig.getScanInterval(), TimeUnit.MILLISECONDS);
                heartBeat.drainPermits();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                log.error("ArchiveService scan error", e);
            }
        }
    }

    private void scan() {
        for (String accountId : AccountArchiveConfigService.get().getEnableAccountIds()) {
            if (!started.get() || !ArchiveServiceConfig.canMovingAccountId(accountId)) {
                continue;
            }
            RequestContext rc = rcOf(accountId);
            // Schedules and tasks are read under this account's context, which is set on the
            // scanner thread before each account.
            RequestContext.copyAndSet(rc);
            try {
                ArchiveScheduleTrigger.fireDueSchedules();
                for (ArchiveTaskEntity task : ArchiveTaskRepository.get().loadTaskList(ArchiveTaskStatusEnum.UNEXECUTED)) {
                    // String.valueOf turns a null entity number into "null" instead of throwing.
                    // movingIds.add is false for a task already queued or running here, so that
                    // task isn't queued twice.
                    if (ArchiveServiceConfig.canMovingEntityName(accountId, String.valueOf(task.getEntitynumber()).toLowerCase())
                            && movingIds.add(task.getId())) {
                        queue.add(new Moving(task, rc));
                    }
                }
            } catch (Throwable e) {
                log.error("ArchiveService scan account error, accountId:" + accountId, e);
            }
        }
    }

    private void moveLoop() {
        while (started.get()) {
            ArchiveServiceConfig.waitForArchiveMovingEnable();
            Moving moving;
            try {
                // The timed poll lets the loop recheck started at least once per moving interval.
                moving = queue.poll(ArchiveServiceConfig.getMovingInterval(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (moving != null) {
                move(moving);
            }
        }
    }

    private void move(Moving moving) {
        long taskId = moving.taskEntity.getId();
        DLock lock = null;
        try {
            RequestContext.copyAndSet(moving.rc);
            // The lock path joins the account id and the entity number, so tasks for the same
            // entity in one account don't run at once. If tryLock fails, finally clears the id and
            // a later scan queues the task again.
            lock = DLock.create("/archive/task/" + moving.rc.getAccountId() + "/" + moving.taskEntity.getEntitynumber());
            if (!lock.tryLock()) {
                return;
            }
            ArchiveTaskEntity task = ArchiveTaskRepository.get().loadTask(taskId);
            // The queued entity is a snapshot taken at scan time. Reloading after locking skips
            // tasks that were deleted or have left UNEXECUTED since then.
            if (task == null || task.getTaskstatus() != ArchiveTaskStatusEnum.UNEXECUTED) {
                return;
            }
            new TaskContainerRunner(new TaskContainer(this, task, lock, moving.rc), task).run();
        } catch (Throwable e) {
            log.error("ArchiveService move task error, taskId:" + taskId, e);
        } finally {
            // 交接未完成（或未执行）时在此释放
            if (movingIds.remove(taskId) && lock != null) {
                lock.unlock();
            }
        }
    }

    private RequestContext rcOf(String accountId) {
        // computeIfAbsent creates each account's context once and adds it to rcList in the same
        // step.
        return accountRcs.computeIfAbsent(accountId, id -> {
            RequestContext rc = RequestContext.create(id);
            rcList.add(rc);
            return rc;
        });
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}

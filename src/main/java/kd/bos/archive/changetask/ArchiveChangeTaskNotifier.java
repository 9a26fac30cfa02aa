/*
 * Keeps a static list of change-task listeners and calls each one with a ChangeTaskInfo when
 * fireChangeTask runs.
 */
package kd.bos.archive.changetask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.archive.ArchiveLogable;

/**
 * 变更任务通知：唤醒各调度器重新扫描任务
 */
public final class ArchiveChangeTaskNotifier implements ArchiveLogable {
    /**
     * Copy-on-write lets a listener register while a fire is iterating; the running loop keeps its
     * snapshot.
     */
    private static final List<Consumer<ChangeTaskInfo>> listeners = new CopyOnWriteArrayList<>();

    public static void registerChangeTaskListener(Consumer<ChangeTaskInfo> listener) {
        listeners.add(listener);
    }

    public static void fireChangeTask(ChangeTaskInfo info) {
        for (Consumer<ChangeTaskInfo> listener : listeners) {
            try {
                listener.accept(info);
            } catch (Throwable e) {
                log.error("ArchiveChangeTaskNotifier fire error " + info, e);
            }
        }
    }
}

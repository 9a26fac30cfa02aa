/*
 * Delivers a task result to every listener registered in this JVM. fireArchiveResultNotify builds
 * one TaskResultInfo through of and hands the same object to each listener in registration order.
 */
package kd.bos.archive.task.resultnotify;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.api.dto.TaskResultInfo;

/**
 * 数据库归档、解档任务结果的本节点通知
 */
public class DBArchiveResultNotifier {

    /**
     * Copy-on-write lets listeners register while a notification is iterating, without the loop
     * failing or seeing the newcomer.
     */
    private static final List<Consumer<TaskResultInfo>> listeners = new CopyOnWriteArrayList<>();

    public static void registerArchiveResultNotifyListener(Consumer<TaskResultInfo> listener) {
        listeners.add(listener);
    }

    public static void fireArchiveResultNotify(String result, String entitynumber, String rootEntitynumber,
                                               long taskId, long scheduleRcdId, String archiveRoute, long count) {
        TaskResultInfo info = of(result, entitynumber, rootEntitynumber, taskId, scheduleRcdId, archiveRoute, count);
        for (Consumer<TaskResultInfo> listener : listeners) {
            try {
                listener.accept(info);
            } catch (Throwable e) {
                ArchiveUtil.logError(MessageFormat.format("DBArchiveResultNotifier listener error, taskId:{0}, entitynumber:{1}",
                        taskId, entitynumber), e);
            }
        }
    }

    /**
     * The MQ publisher builds its payload here too, so both channels carry the same fields.
     */
    public static TaskResultInfo of(String result, String entitynumber, String rootEntitynumber,
                                    long taskId, long scheduleRcdId, String archiveRoute, long count) {
        TaskResultInfo info = new TaskResultInfo();
        info.setResult(result);
        info.setEntityName(entitynumber);
        info.setRootEntityName(rootEntitynumber);
        info.setTaskId(taskId);
        info.setScheduleRcdId(scheduleRcdId);
        info.setArchiveRoute(archiveRoute);
        info.setCount(count);
        return info;
    }
}

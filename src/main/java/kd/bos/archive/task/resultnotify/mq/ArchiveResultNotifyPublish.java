/*
 * Sends a task result as JSON to the archive result notification topic, building the payload with
 * the in-process notifier's factory.
 */
package kd.bos.archive.task.resultnotify.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 归档、解档任务结果发送至MQ；失败只记录日志
 */
public class ArchiveResultNotifyPublish implements ArchiveLogable {

    private static final ArchiveResultNotifyPublish instance = new ArchiveResultNotifyPublish();

    public static ArchiveResultNotifyPublish get() {
        return instance;
    }

    public void publishResultNotify(String result, String entitynumber, String rootEntitynumber,
                                    long taskId, long scheduleRcdId, String archiveRoute, long count) {
        MessagePublisher pub = null;
        try {
            pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.archive.mq.ArchiveResultNotify");
            // A new publisher is created and closed on every call. Any error, serialization
            // included, is only logged, so the caller never sees a failure.
            pub.publish(new ObjectMapper().writeValueAsString(DBArchiveResultNotifier.of(result, entitynumber,
                    rootEntitynumber, taskId, scheduleRcdId, archiveRoute, count)));
        } catch (Throwable e) {
            log.error(MessageFormat.format("ArchiveResultNotifyPublish publishResultNotify error, taskId:{0}, entitynumber:{1}",
                    taskId, entitynumber), e);
        } finally {
            // pub stays null when creating the publisher failed, so close is skipped.
            if (pub != null) {
                pub.close();
            }
        }
    }
}

/*
 * Subscribes one fixed consumer to the archive service log queue on the bos region. Each message
 * is a JSON string that it reads as an ArchiveLogBody and writes as a row through
 * ArchiveLogRepository.
 */
package kd.bos.archive.mq;

import java.util.function.Consumer;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.mq.MQFactory;

/**
 * 归档日志队列消费者：把 ArchiveLogPublish 发布的 ArchiveLogBody 写入日志表
 */
public final class ArchiveLogConsumer implements ArchiveLogable {
    /**
     * Kept in one static field so unsubscribe passes the very instance that subscribe registered.
     */
    private static final Consumer<Object> consumer = ArchiveLogConsumer::onMessage;

    public static void subscribe() {
        MQFactory.get().subscribe("bos", "kd.bos.archive.mq.ArchiveServiceLog", consumer);
    }

    public static void unsubscribe() {
        MQFactory.get().unsubscribe("bos", "kd.bos.archive.mq.ArchiveServiceLog", consumer);
    }

    static void onMessage(Object message) {
        try {
            // A new ObjectMapper is built per message. A non-string message fails the cast, and
            // that failure, bad JSON or an insert error is caught below, logged and swallowed.
            ArchiveLogBody logBody = new ObjectMapper().readValue((String) message, ArchiveLogBody.class);
            ArchiveLogRepository.get().insertLog(logBody);
        } catch (Throwable e) {
            log.error("ArchiveServiceLog consume error, message:" + message, e);
        }
    }
}

// Stand-in for the platform class kd.bos.mq.MQFactory: in-JVM queues, delivered synchronously to subscribers.
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, List<Consumer<Object>>> consumers = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String key = region + "/" + queue;
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                for (Consumer<Object> consumer : consumers.getOrDefault(key, List.of())) {
                    consumer.accept(message);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    public void subscribe(String region, String queue, Consumer<Object> consumer) {
        consumers.computeIfAbsent(region + "/" + queue, k -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    public void unsubscribe(String region, String queue, Consumer<Object> consumer) {
        List<Consumer<Object>> list = consumers.get(region + "/" + queue);
        if (list != null) {
            list.remove(consumer);
        }
    }
}

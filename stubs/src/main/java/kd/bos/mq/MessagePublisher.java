// Stand-in for the platform interface kd.bos.mq.MessagePublisher.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}

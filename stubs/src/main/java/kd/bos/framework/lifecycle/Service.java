// Stand-in for the platform interface kd.bos.framework.lifecycle.Service.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    boolean isStarted();

    void start();

    void stop();
}

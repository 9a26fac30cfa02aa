// Stand-in for the platform class kd.bos.thread.ThreadLifeCycleManager.
package kd.bos.thread;

import java.util.TimerTask;

public class ThreadLifeCycleManager {

    public static TimerTask wrapTimerTask(Runnable runnable) {
        return new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
    }
}

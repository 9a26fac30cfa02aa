// Stand-in for the platform class kd.bos.threads.ThreadPools.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {

    public static void executeOnce(String name, Runnable runnable) {
        RequestContext rc = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.copyAndSet(rc);
            runnable.run();
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}

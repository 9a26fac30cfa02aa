// Stand-in for the platform class kd.bos.xdb.util.Threads: work handed to another thread runs in the caller's request context.
package kd.bos.xdb.util;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;

public final class Threads {

    private Threads() {
    }

    public static <T> Callable<T> wrapCallable(Callable<T> callable) {
        RequestContext rc = RequestContext.get();
        return () -> {
            RequestContext prev = RequestContext.get();
            RequestContext.copyAndSet(rc);
            try {
                return callable.call();
            } finally {
                RequestContext.set(prev);
            }
        };
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        RequestContext rc = RequestContext.get();
        return () -> {
            RequestContext prev = RequestContext.get();
            RequestContext.copyAndSet(rc);
            try {
                runnable.run();
            } finally {
                RequestContext.set(prev);
            }
        };
    }
}

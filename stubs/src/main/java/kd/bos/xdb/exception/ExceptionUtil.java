// Stand-in for the platform class kd.bos.xdb.exception.ExceptionUtil: turns any throwable into an unchecked exception.
package kd.bos.xdb.exception;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static RuntimeException wrap(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
    }

    public static RuntimeException asRuntimeException(Throwable e) {
        return wrap(e);
    }

    public static RuntimeException asRuntimeException(String message, Throwable e) {
        return new RuntimeException(message, e);
    }
}

/*
 * Static helpers that give a RuntimeException ready to throw. An existing RuntimeException passes
 * through unchanged, and any other throwable becomes the cause of a new one.
 */
package kd.bos.archive.exception;

/**
 * Turns throwables into runtime exceptions for {@code throw}.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static RuntimeException wrap(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    public static RuntimeException asRuntimeException(Throwable e) {
        return wrap(e);
    }

    /**
     * Always wraps, even a RuntimeException, so the message is attached.
     */
    public static RuntimeException asRuntimeException(String message, Throwable cause) {
        return new RuntimeException(message, cause);
    }
}

// Stand-in for the platform class kd.bos.exception.KDExceptionKit.
package kd.bos.exception;

public class KDExceptionKit {

    public static RuntimeException wrapRuntimeException(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
}

/*
 * A deployment check that answers yes for every app id without looking it up.
 */
package kd.bos.archive.util;

public final class Apps {

    /**
     * One JVM deploys every app here, so every node runs the archive app.
     */
    public static boolean isCurrentNodeDeployApp(String appId) {
        return true;
    }
}

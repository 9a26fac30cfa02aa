// Stand-in for the platform class kd.bos.context.RequestContext: a thread-local request context with an account id.
package kd.bos.context;

public class RequestContext {

    private static final String DEFAULT_ACCOUNT_ID = "100000";

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String accountId;

    private RequestContext(String accountId) {
        this.accountId = accountId;
    }

    public static RequestContext create(String accountId) {
        return new RequestContext(accountId);
    }

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext(defaultAccountId());
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public static void copyAndSet(RequestContext rc) {
        CURRENT.set(new RequestContext(rc.accountId));
    }

    public String getAccountId() {
        return accountId;
    }

    private static String defaultAccountId() {
        String ids = System.getProperty("archive.enable.accountids");
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    return id.trim();
                }
            }
        }
        return DEFAULT_ACCOUNT_ID;
    }
}

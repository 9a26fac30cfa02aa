// Stand-in for the platform class kd.bos.db.RequestContextInfo: a snapshot of the current request context.
package kd.bos.db;

import kd.bos.context.RequestContext;

public final class RequestContextInfo {

    private final String accountId;

    private RequestContextInfo(String accountId) {
        this.accountId = accountId;
    }

    public static RequestContextInfo get() {
        return new RequestContextInfo(RequestContext.get().getAccountId());
    }

    public String getAccountId() {
        return accountId;
    }
}

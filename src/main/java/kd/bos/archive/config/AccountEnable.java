/*
 * Holds the process-wide archive switch and the set of account ids that archiving applies to.
 */
package kd.bos.archive.config;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.xdb.util.ConcurrentHashSet;

public class AccountEnable {

    /**
     * Whether archive is available
     */
    private static final boolean enable;

    static {
        // Read once at class load; default true, and any value other than "true" in any case
        // disables archiving.
        enable = Boolean.parseBoolean(System.getProperty("archive.enable", "true"));
    }

    private static Set<String> enableAccountIds = new ConcurrentHashSet<>();

    /**
     * Returns the live set, so changes made through it in this package are seen by
     * isAccountEnable.
     */
    static Set<String> getEnableAccountIds(){
        return enableAccountIds;
    }

    public static boolean isEnable() {
        return enable;
    }

    /**
     * Whether the current account is available for archive
     */
    public static boolean isAccountEnable(){
        return enable && enableAccountIds.contains(RequestContext.get().getAccountId());
    }

}

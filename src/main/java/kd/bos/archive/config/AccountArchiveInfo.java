/*
 * Immutable pair of an account id and whether archiving was turned on or off for it, given to
 * enable-change listeners.
 */
package kd.bos.archive.config;

public class AccountArchiveInfo {
    private final String accountId;
    private final boolean enable;

    public AccountArchiveInfo(String accountId, boolean enable) {
        this.accountId = accountId;
        this.enable = enable;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isEnable() {
        return enable;
    }
}

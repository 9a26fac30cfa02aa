/*
 * Adds or removes an account id in AccountEnable's shared set according to an enable change.
 */
package kd.bos.archive.config;

public final class ArchiveParameters {

    public static void onAccountArchiveEnableChanged(String accountId, boolean enable) {
        if (enable) {
            AccountEnable.getEnableAccountIds().add(accountId);
        } else {
            AccountEnable.getEnableAccountIds().remove(accountId);
        }
    }
}

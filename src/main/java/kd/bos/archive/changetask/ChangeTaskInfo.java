/*
 * An immutable pair of account id and entity number that fireChangeTask hands to each listener;
 * toString shows both for the error log.
 */
package kd.bos.archive.changetask;

public class ChangeTaskInfo {
    private final String accountId;
    private final String entitynumber;

    public ChangeTaskInfo(String accountId, String entitynumber) {
        this.accountId = accountId;
        this.entitynumber = entitynumber;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    @Override
    public String toString() {
        return "ChangeTaskInfo{accountId=" + accountId + ", entitynumber=" + entitynumber + "}";
    }
}

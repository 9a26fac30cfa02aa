/*
 * Lifecycle status of a task, stored as its key string. from returns the matching constant, or
 * null for an unknown or null key, so callers must handle null.
 */
package kd.bos.archive.enums;

/**
 * 任务状态
 */
public enum ArchiveTaskStatusEnum {

    UNEXECUTED("UNEXECUTED"),
    EXECUTING("EXECUTING"),
    FAILED("FAILED"),
    SUCCESS("SUCCESS");

    private String key;

    ArchiveTaskStatusEnum(String key) {
        this.key = key;
    }

    public static ArchiveTaskStatusEnum from(String key) {
        for (ArchiveTaskStatusEnum type : ArchiveTaskStatusEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }
}

/*
 * Kinds of archive task, each stored by a key equal to its name. from scans values() and returns
 * null when no key matches, including for a null key.
 */
package kd.bos.archive.enums;

/**
 * 任务类型
 */
public enum ArchiveTaskTypeEnum {

    ARCHIVE("ARCHIVE"),
    UNARCHIVE("UNARCHIVE"),
    DATACLEAN("DATACLEAN"),
    DATASYNC("DATASYNC"),
    ARCHIVESYNC("ARCHIVESYNC");

    private String key;

    ArchiveTaskTypeEnum(String key) {
        this.key = key;
    }

    public static ArchiveTaskTypeEnum from(String key) {
        for (ArchiveTaskTypeEnum type : ArchiveTaskTypeEnum.values()) {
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

/*
 * Stages a task or split moves through, each stored by a key equal to its constant name. from
 * scans values() and returns null for an unknown key, and also for a null key because the equals
 * check then fails.
 */
package kd.bos.archive.enums;

/**
 * 任务环节
 */
public enum ArchiveTaskNodeEnum {

    TASKSTART("TASKSTART"),
    TBSTRUCTCHK("TBSTRUCTCHK"),
    PKINSERT("PKINSERT"),
    DATAMIGRATE("DATAMIGRATE"),
    CASCADEBARRIER("CASCADEBARRIER"),
    DATACLEAN("DATACLEAN"),
    TEMPCLEAN("TEMPCLEAN"),
    TASKEND("TASKEND"),
    CROSSMOVE("CROSSMOVE");

    private String key;

    ArchiveTaskNodeEnum(String key) {
        this.key = key;
    }

    public static ArchiveTaskNodeEnum from(String key) {
        for (ArchiveTaskNodeEnum type : ArchiveTaskNodeEnum.values()) {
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

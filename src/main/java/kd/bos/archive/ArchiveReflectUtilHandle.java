/*
 * Passes log-entity checks straight through to ArchiveReflectUtil.
 */
package kd.bos.archive;

public class ArchiveReflectUtilHandle {
    public static Boolean isLogEntity(String entityNumber) {
        return ArchiveReflectUtil.isLogEntity(entityNumber);
    }

}

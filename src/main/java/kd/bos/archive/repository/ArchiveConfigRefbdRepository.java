/*
 * Looks up the time property a rule names for a basedata entity, through the single
 * ArchiveConfigRefbdRepositoryImpl instance.
 */
package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveConfigRefbdRepositoryImpl;

public interface ArchiveConfigRefbdRepository {

    static ArchiveConfigRefbdRepository get() {
        return ArchiveConfigRefbdRepositoryImpl.instance;
    }

    /**
     * The time property named for the basedata entity under the rule, or null.
     */
    String getTimeAttr(long configId, String entityNumber);
}

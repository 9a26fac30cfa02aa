/*
 * Reads an entity's archive index settings through the single ArchiveIndexConfigRepositoryImpl
 * instance; callers must allow a null result.
 */
package kd.bos.archive.repository;

import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.impl.ArchiveIndexConfigRepositoryImpl;

public interface ArchiveIndexConfigRepository {

    static ArchiveIndexConfigRepository get() {
        return ArchiveIndexConfigRepositoryImpl.instance;
    }

    /**
     * Null when the entity has no index config.
     */
    ArchiveIndexConfigEntity loadIndexConfig(String entitynumber);
}

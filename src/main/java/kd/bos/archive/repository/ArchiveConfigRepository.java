/*
 * Declares the lookups for archive configuration records and hands out one shared implementation
 * through get(), so callers never construct the repository themselves.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.repository.impl.ArchiveConfigRepositoryImpl;

public interface ArchiveConfigRepository {

    /**
     * Returns the static instance field of the implementation, created once when that class loads.
     */
    static ArchiveConfigRepository get() {
        return ArchiveConfigRepositoryImpl.instance;
    }

    List<ArchiveConfigEntity> loadConfigList(String condition);
    ArchiveConfigEntity loadConfigToSync(long configId);
    ArchiveConfigEntity loadConfig(long configId);
    ArchiveConfigEntity loadConfig(String entityNumber);
    List<ArchiveConfigEntity> loadScheduleConfigList(long scheduleId);
}

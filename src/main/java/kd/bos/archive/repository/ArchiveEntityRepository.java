/*
 * Persists per-entity archived row counts, keyed by entity number and archive key, through the
 * single ArchiveEntityRepositoryImpl instance.
 */
package kd.bos.archive.repository;

import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.impl.ArchiveEntityRepositoryImpl;
import kd.bos.db.archive.ArchiveRouteType;

public interface ArchiveEntityRepository {

    static ArchiveEntityRepository get() {
        return ArchiveEntityRepositoryImpl.instance;
    }

    /**
     * Null when no record has the id.
     */
    ArchiveEntityEntity loadArchiveEntity(long id);
    /**
     * Null when the entity has no record for the archive key.
     */
    ArchiveEntityEntity loadArchiveEntity(String entitynumber, String archiveKey);
    /**
     * Creates the record with a starting count and route type; later changes go through
     * incArchiveCount on its id.
     */
    void insertEntity(String entitynumber, String archiveKey, long count, ArchiveRouteType routeType);
    /**
     * A negative count lowers the archived count.
     */
    void incArchiveCount(long id, long cnt);
}

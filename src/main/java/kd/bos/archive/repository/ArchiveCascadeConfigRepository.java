/*
 * Access point for cascade archive tree nodes. get returns the single
 * ArchiveCascadeConfigRepositoryImpl instance, which reads one node by its entity number or reads
 * a node's direct children.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.repository.impl.ArchiveCascadeConfigRepositoryImpl;

public interface ArchiveCascadeConfigRepository {

    static ArchiveCascadeConfigRepository get() {
        return ArchiveCascadeConfigRepositoryImpl.instance;
    }

    /**
     * Null when the entity is in no cascade tree.
     */
    ArchiveCascadeConfigEntity loadCascadeConfig(String entitynumber);
    /**
     * The direct children of the entity's node; never null.
     */
    List<ArchiveCascadeConfigEntity> loadCascadeChildConfig(String entitynumber);
}

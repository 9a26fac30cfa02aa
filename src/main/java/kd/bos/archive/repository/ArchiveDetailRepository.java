/*
 * Declares reads, counts, deletes and batch inserts of archive detail rows, each keyed by entity
 * number.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveDetailEntity;
import kd.bos.archive.repository.impl.ArchiveDetailRepositoryImpl;

public interface ArchiveDetailRepository {

    /**
     * Returns the concrete class, so callers can also reach its extra public methods.
     */
    static ArchiveDetailRepositoryImpl get() {
        return ArchiveDetailRepositoryImpl.instance;
    }

    List<ArchiveDetailEntity> loadDetailList(String entityNumber);
    long countDetail(String entityNumber);
    void deleteDetail(String entityNumber);
    void insertDetail(List<ArchiveDetailEntity> detailEntityList);

}

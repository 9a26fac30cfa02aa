/*
 * Reads and writes the backup records of tasks through the single ArchiveCrossInfoRepositoryImpl
 * instance. Callers write the where-condition text themselves and pass its values separately in
 * params, one per ? in order.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.impl.ArchiveCrossInfoRepositoryImpl;

public interface ArchiveCrossInfoRepository {

    static ArchiveCrossInfoRepository get() {
        return ArchiveCrossInfoRepositoryImpl.instance;
    }

    /**
     * The condition is appended raw after "where" and may hold ? placeholders matched by params.
     */
    List<ArchiveCrossInfoEntity> loadCrossInfoList(String condition, List<Object> params);
    /**
     * Records a backup kept by a task in a database ('db'), still to clean ('0').
     */
    void insertCrossInfo(long taskId, String entitynumber, ArchiveTaskTypeEnum tasktype, String archiveRoute);
}

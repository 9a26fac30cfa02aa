/*
 * Declares writing and reading archive log rows: entries are inserted from raw fields or from a
 * prepared message body, and the newest entry is fetched per task or per entity.
 */
package kd.bos.archive.repository;

import kd.bos.archive.entity.ArchiveLogEntity;
import kd.bos.archive.mq.ArchiveLogBody;
import kd.bos.archive.repository.impl.ArchiveLogRepositoryImpl;

public interface ArchiveLogRepository {

    static ArchiveLogRepository get() {
        return ArchiveLogRepositoryImpl.instance;
    }

    void insertLog(long taskId, long rootId, String entityName, String logStr, String progresstype);
    void insertLog(ArchiveLogBody logBody);
    ArchiveLogEntity loadLatestLog(long taskid);
    ArchiveLogEntity loadLatestLog(String entityNumber);

}

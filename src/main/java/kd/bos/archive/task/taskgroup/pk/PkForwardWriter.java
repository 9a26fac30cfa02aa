/*
 * Stores primary keys for archiving. Each batch the writer receives is inserted into the pkm table
 * of the main table, and the task's pending count grows by the batch size. The progress record is
 * then updated with the last key read so that a restart can resume from it. Subclasses reuse
 * insertPks with a filtered list while still reporting the whole read range.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;

/**
 * 主键写入主键临时表(fid, findex)，并累计任务的待处理数量
 */
public class PkForwardWriter extends DBWriterAbst {

    public PkForwardWriter(DBConfiguration configuration, MainTaskProgress progress) {
        super(configuration, progress);
    }

    @Override
    protected void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // Forward archiving keeps every record, so the same list serves both as the read range and
        // as the rows to insert.
        insertPks(writerBuffer, writerBuffer);
        ArchiveTaskRepository.get().incPendingCount(configuration.getTaskEntity().getId(), writerBuffer.size());
    }

    /**
     * Writes the kept records; the resume key is the last record read, kept or not.
     */
    protected void insertPks(List<RowRecord> readBuffer, List<RowRecord> keptBuffer) {
        // The target table name is built from the main table and the config's suffix.
        String pkmTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        // An empty kept list skips both the delete and the insert, but the resume key below still
        // moves forward.
        if (!keptBuffer.isEmpty()) {
            List<Object> pks = new ArrayList<>(keptBuffer.size());
            List<Object[]> params = new ArrayList<>(keptBuffer.size());
            for (RowRecord record : keptBuffer) {
                pks.add(record.getPk());
                params.add(new Object[]{record.getPk(), record.getIndex()});
            }
            // 断点恢复时先删除已写入的主键
            if (progress.isNeedDel()) {
                // Removing these keys first lets a range that was already written be read and
                // inserted again without meeting keys that are already stored.
                deleteDuplicate(pkmTable, "fid", pks);
            }
            DB.executeBatch(configuration.getFromRoute(),
                    ArchiveUtil.wrapSQL("insert into " + pkmTable + " (fid, findex) values (?, ?)", false, true), params);
        }
        // readBuffer must hold at least one record. Its first and last keys give the read range: a
        // batch read with keys 101 to 200, of which 40 are kept, reports from 101 to 200 with size
        // 40.
        Object fromPk = readBuffer.get(0).getPk();
        Object lastPk = readBuffer.get(readBuffer.size() - 1).getPk();
        progress.setProgressDesc_2(BosRes.get("bos-archive", "PkForwardWriter_0",
                "Filtered pk from {0} to {1}, size {2}", new Object[]{fromPk, lastPk, keptBuffer.size()}));
        // The resume key is the last key read, not the last one kept, so a resumed run also skips
        // records that were filtered out.
        progress.setToPk(lastPk);
        progress.store();
    }
}

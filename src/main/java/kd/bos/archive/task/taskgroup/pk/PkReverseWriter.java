/*
 * Used when restoring archived data: of each batch, only keys still found in the archive's main
 * logical table are written. The pending count is not increased on this path.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * 解档主键写入主键临时表，只保留归档主表中存在的主键
 */
public class PkReverseWriter extends PkForwardWriter {

    public PkReverseWriter(DBConfiguration configuration, MainTaskProgress progress) {
        super(configuration, progress);
    }

    @Override
    protected void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        ArchiveConfig main = configuration.getMainArchiveConfig();
        List<RowRecord> kept = new ArrayList<>(writerBuffer.size());
        for (RowRecord record : writerBuffer) {
            if (existsPK(configuration.getFromRoute(), main.getLogicTable(), main.getPrimaryKey(), record.getPk())) {
                kept.add(record);
            }
        }
        // The whole batch is passed as the read range, so progress moves past rejected keys too.
        insertPks(writerBuffer, kept);
    }
}

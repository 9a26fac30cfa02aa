/*
 * Makes sure every table of the rule exists at the destination before data is copied. Each table
 * is probed with a query that returns no rows, and when the probe fails the table is created from
 * the source table's column definitions.
 */
package kd.bos.archive.sync.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * Creates at the destination, like the source, each table of the rule that it lacks.
 */
public class SyncStructureCheckService extends TaskServiceAbst {

    private final WriterConfiguration configuration;

    public SyncStructureCheckService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        try (Connection con = configuration.getDestConnection(); Statement st = con.createStatement()) {
            for (ArchiveConfig config : configuration.getConfigs()) {
                String table = config.getTable();
                try {
                    // The condition 1=0 touches the table without reading data. Any SQLException,
                    // not only a missing table, leads to the create below.
                    st.executeQuery("select 1 from " + table + " where 1=0").close();
                } catch (SQLException e) {
                    // The destination table gets the source table's name. If the create fails, the
                    // exception leaves both the loop and the node.
                    st.execute(TableManager.get().createTableLikeSQL(configuration.getFromRoute(), table, table));
                    ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncStructureCheckService create table:{0}, taskId:{1}",
                            table, taskEntity.getId()));
                }
            }
        }
        mp.setProgressDesc_1(BosRes.get("bos-archive", "SyncStructureCheckService_0", "Table structure check complete"));
        mp.store();
        return false;
    }
}

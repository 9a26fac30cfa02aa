/*
 * Deletes the rows that the migrate step copied, split by split, through
 * DataMigrateService.runSplits: only splits stored at DATAMIGRATE are taken, and each is moved on
 * to DATACLEAN. Each batch of root keys is expanded into the rows of every configured table. Those
 * rows may be copied into per-task backup tables on the source route, then are deleted children
 * first. Backup tables are listed in a map table named after the main table, and the task is
 * registered once in the cross-info repository.
 */
package kd.bos.archive.task.service.db;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.DataMigrateService.TableRows;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.id.ID;

/**
 * After the barrier, deletes the moved rows from the source route, children first, split by split.
 * While table backup is on, the deleted rows are first copied to a backup table per source table,
 * listed in the main table's map table and in t_cbs_archi_cross_info for ArchiveCleanService.
 */
public class DataCleanService extends TaskServiceAbst {

    private DBConfiguration configuration;

    public DataCleanService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.DATACLEAN);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler DataCleanService doArchive begin,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        // Read once per run, so every split handled by this run is either backed up or not.
        boolean isBack = ArchiveServiceConfig.isEnableTrantbBack();
        DataMigrateService.runSplits(configuration, taskEntity, mp, getProgressType(), ArchiveTaskNodeEnum.DATAMIGRATE,
                ArchiveTaskNodeEnum.DATACLEAN, (keys, resumed) -> {
                    // The select is needed even without backup, because child tables are deleted
                    // by join values taken from the selected parent rows.
                    List<TableRows> rows = DataMigrateService.selectRows(configuration, keys);
                    if (isBack) {
                        backup(rows);
                    }
                    // Deletion runs against the source tables, named by table(..., true), in
                    // reverse config order so children go before parents.
                    DataMigrateService.deleteRows(DataMigrateService.on(configuration.getFromRoute()), rows,
                            c -> DataMigrateService.table(configuration, c, true));
                });
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler DataCleanService doArchive end,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        return false;
    }

    private void backup(List<TableRows> rows) throws SQLException {
        DBRoute route = configuration.getFromRoute();
        String mapTable = ArchiveName.of(configuration.getMainTable()).getArchiveMapTable();
        // The map table is created on first need; each backup table gets one row in it with
        // fcleanstatus "0".
        if (!DB.exitsTable(route, mapTable)) {
            DB.execute(route, "create table " + mapTable + " (fid bigint not null primary key, ftaskid bigint,"
                    + " ftable_name varchar(100), fmap_name varchar(100), fcleanstatus varchar(1))");
        }
        for (TableRows t : rows) {
            // A table with no rows in this batch gets no backup table yet; the first batch that
            // has rows creates it.
            if (t.rows.isEmpty()) {
                continue;
            }
            String table = DataMigrateService.table(configuration, t.config, true);
            // The backup name is the source table plus "_b" and the task id: table t_x in task 123
            // gives t_x_b123. Every batch of the task therefore appends to the same backup table.
            String bakTable = table + "_b" + taskEntity.getId();
            if (!DB.exitsTable(route, bakTable)) {
                // The root table is backed up first, so the task is registered once.
                if (t == rows.get(0)) {
                    ArchiveCrossInfoRepository.get().insertCrossInfo(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getTasktype(),
                            configuration.getConfigEntity().getArchiveRoute() + configuration.getConfigEntity().getLogicSuffix());
                }
                // "where 1=0" copies the column layout without any rows, so insertRows can fill it
                // using the select * column labels.
                DB.execute(route, "create table " + bakTable + " as select * from " + table + " where 1=0");
                DB.execute(route, "insert into " + mapTable + " (fid,ftaskid,ftable_name,fmap_name,fcleanstatus) values (?,?,?,?,?)",
                        new Object[]{ID.genLongId(), taskEntity.getId(), table, bakTable, "0"});
            }
            // Runs for every batch with rows, whether the backup table was just created or already
            // existed.
            DataMigrateService.insertRows(DataMigrateService.on(route), bakTable, t);
        }
    }
}

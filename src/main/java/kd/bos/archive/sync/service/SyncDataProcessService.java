/*
 * Copies the bills listed in the key table to the destination one page at a time. It reads a page
 * of keys from the source in ascending order and selects those bills' rows from every table of the
 * rule. It then deletes the matching destination rows, inserts the fresh ones, commits, and saves
 * the last key in the progress record. The saved key lets a rerun resume after the last committed
 * page.
 */
package kd.bos.archive.sync.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.DataMigrateService;
import kd.bos.archive.task.service.db.DataMigrateService.TableRows;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * Copies the rows of the keyed bills, entries included, to the destination: delete then insert, one
 * transaction per page of keys, resumable from the last key.
 */
public class SyncDataProcessService extends TaskServiceAbst {

    private final WriterConfiguration configuration;

    public SyncDataProcessService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.DATAMIGRATE);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        String pkm = SyncPkInsertService.pkmTable(configuration);
        int pageSize = ArchiveConstant.CROSS_INSERT_PAGE_SIZE;
        // A stored key means every page up to and including it is already committed; null starts
        // from the smallest key.
        Object lastPk = mp.getToPk();
        try (Connection con = configuration.getDestConnection()) {
            // Auto-commit is off so that the deletes and inserts of one page land together or not
            // at all.
            con.setAutoCommit(false);
            List<Object> keys;
            do {
                // Keyset paging asks for keys strictly above the last one. For example, with a
                // page size of 1000 and a last key of 5000, the next page holds the first 1000
                // keys above 5000. A page shorter than the page size ends the loop.
                String sql = "select top " + pageSize + " fid from " + pkm + (lastPk == null ? "" : " where fid > ?") + " order by fid";
                keys = DB.query(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql, false, true),
                        lastPk == null ? null : new Object[]{lastPk}, rs -> {
                            List<Object> ret = new ArrayList<>(pageSize);
                            while (rs.next()) {
                                ret.add(rs.getObject(1));
                            }
                            return ret;
                        });
                if (keys.isEmpty()) {
                    break;
                }
                write(con, DataMigrateService.selectRows(configuration.getFromRoute(), configuration.getConfigs(), ArchiveConfig::getTable, keys));
                con.commit();
                // Progress is stored only after the commit, so a stop between the two at worst
                // repeats one page, whose rows delete-then-insert replaces rather than duplicates.
                lastPk = keys.get(keys.size() - 1);
                mp.setProgressDesc_1(BosRes.get("bos-archive", "SyncDataProcessService_0", "Synchronized up to pk {0}", lastPk));
                mp.setToPk(lastPk);
                mp.store();
            } while (keys.size() == pageSize);
        }
        // A finished pass clears the stored key, so a later run of this node starts again from the
        // smallest key.
        mp.setToPk(null);
        mp.store();
        return false;
    }

    /**
     * Each statement runs as one prepared batch with a parameter set per row. deleteRows runs for
     * the whole page before any insert, and then the inserts go table by table, all on the
     * caller's uncommitted connection.
     */
    private static void write(Connection con, List<TableRows> rows) throws SQLException {
        DataMigrateService.BatchSql exec = (sql, paramsList) -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        };
        DataMigrateService.deleteRows(exec, rows, ArchiveConfig::getTable);
        for (TableRows t : rows) {
            DataMigrateService.insertRows(exec, t.config.getTable(), t);
        }
    }
}

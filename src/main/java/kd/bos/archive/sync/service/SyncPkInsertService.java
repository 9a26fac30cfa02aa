/*
 * Builds the key table that the later sync nodes read. It makes sure the table exists on the
 * source route, empties it, and fills it in a single insert-select with the main table's keys that
 * match the rule's filter. The inserted count goes into the progress text.
 */
package kd.bos.archive.sync.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;

/**
 * Fills the key table with the keys of the bills matching the rule's filter.
 */
public class SyncPkInsertService extends TaskServiceAbst {

    private final WriterConfiguration configuration;

    public SyncPkInsertService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.PKINSERT);
        this.configuration = configuration;
    }

    /**
     * WriterConfiguration forces the suffix to 0, so every sync node resolves the same key table
     * name.
     */
    static String pkmTable(WriterConfiguration configuration) {
        return ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
    }

    @Override
    protected void archiveInit() throws SQLException {
        super.archiveInit();
        // The table is created with fid as primary key, typed from the entity's key type, so a key
        // cannot appear twice.
        if (!TableManager.get().existTable(configuration.getFromRoute(), pkmTable(configuration))) {
            TableManager.get().createTranMvTable(configuration.getFromRoute(), configuration.getMainTable(), true,
                    configuration.getConfigEntity().getSuffix(), ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()));
        }
    }

    @Override
    protected boolean doArchive() throws Exception {
        String pkm = pkmTable(configuration);
        // The table is emptied on every run so a rerun never mixes in keys from an earlier filter.
        DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL("truncate table " + pkm, true, true));
        List<Object> params = new ArrayList<>();
        // The filter's values are collected into params while its SQL is rendered, then passed to
        // the update in that order.
        String where = ArchiveUtil.parse2QFilter(configuration.getConfigEntity()).toSql(configuration.getRootDT(), params);
        String sql = "insert into " + pkm + " (fid, findex) select " + configuration.getRootDT().getPrimaryKey().getAlias()
                + ", 0 from " + configuration.getMainTable() + " where " + where;
        int count = DB.update(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql, false, true), params.toArray());
        mp.setProgressDesc_1(BosRes.get("bos-archive", "SyncPkInsertService_0", "Data filter complete, size {0}", count));
        mp.store();
        return false;
    }
}

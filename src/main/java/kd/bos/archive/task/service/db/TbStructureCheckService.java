/*
 * Makes sure every configured target table exists and carries the source table's columns before
 * any data moves. For each config it picks source and destination by direction: archive goes from
 * business table to logic table, unarchive the reverse. It creates the destination like the source
 * when missing, otherwise adds the missing columns, and logs what changed.
 */
package kd.bos.archive.task.service.db;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * 目标表结构校对：目标表不存在时按源表创建，存在时补上缺少的字段
 */
public class TbStructureCheckService extends TaskServiceAbst {

    private DBConfiguration configuration;

    public TbStructureCheckService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        DBRoute fromRoute = configuration.getFromRoute();
        DBRoute toRoute = configuration.getToRoute();
        // Only unarchive reverses the direction; every other task type copies business tables into
        // logic tables.
        boolean reverse = ArchiveTaskTypeEnum.UNARCHIVE == taskEntity.getTasktype();
        for (ArchiveConfig config : configuration.getConfigs()) {
            String src = reverse ? config.getLogicTable() : config.getTable();
            String dst = reverse ? config.getTable() : config.getLogicTable();
            if (!TableManager.get().existTable(toRoute, dst)) {
                TableManager.get().createTableLike(fromRoute, src, toRoute, dst);
                ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler TbStructureCheckService create table:{0}, taskId:{1}",
                        dst, taskEntity.getId()));
            } else {
                List<String> added = TableManager.get().addMissingColumns(fromRoute, src, toRoute, dst);
                // Logged only when columns were added; a table already up to date is left as it
                // is.
                if (!added.isEmpty()) {
                    ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler TbStructureCheckService table:{0} add columns:{1}, taskId:{2}",
                            dst, added, taskEntity.getId()));
                }
            }
        }
        // The progress text comes from the resource bundle, with the English default as fallback.
        mp.setProgressDesc_1(BosRes.get("bos-archive", "TbStructureCheckService_0", "Table structure check complete"));
        mp.store();
        return false;
    }
}

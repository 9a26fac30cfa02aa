/*
 * Periodically finds archive cross-info records old enough to clean, drops their backup tables and
 * marks them cleaned. start creates a daemon timer whose task calls clean once for each request
 * context in the list. clean picks pending records older than the retention cutoff and passes them
 * to doClean. doClean resolves each record's route, lists its uncleaned backup rows from the map
 * table and hands them to deletebakTable, which drops the tables under a cluster lock and marks
 * the rows '2'. Once no row of a task is left at '0', its cross-info record is marked '2' too.
 */
package kd.bos.archive.clean;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.entity.ArchiveTbbakEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 归档备份表清理服务实现
 *
 */
public final class  ArchiveCleanService implements ArchiveLogable {

    /**
     * Single shared timer; start overwrites it and stop cancels whichever timer start stored last.
     */
    private static Timer  timer;


    /**
     * 启动，创建定时调度
     */
    public static void start(List<RequestContext> rcList) {
            timer = new Timer("ARCHIVE-TBBACK-CleanService", true);
            // First run comes 30000 ms after start, then every interval minutes in milliseconds:
            // an interval of 10 gives 10 * 60 * 1000 = 600000 ms. The enable flag is read on each
            // run, so turning it off pauses cleaning without cancelling the timer.
            timer.schedule(ThreadLifeCycleManager.wrapTimerTask(() -> {
                try {
                    if (ArchiveServiceConfig.isEnableTbbackClean()) {
                        for (RequestContext requestContext : rcList) {
                            RequestContext.copyAndSet(requestContext);
                            clean();
                        }
                    }
                } catch (Exception e) {
                    // Logged here instead of propagating out of the timer task.
                    log.error("TbbackClean thread clean error" + e.getMessage(), e);
                }
            }), 30000, ArchiveServiceConfig.getTbBackCleanInterval() * 60 * 1000);
    }

    public static void stop(){
        timer.cancel();
    }

    public static void clean() {
        try {
            // Cutoff is the start of the day tbbackRemain days back: with 7, a record created 8
            // days ago is selected and one created 6 days ago is not.
            LocalDate cutoffDate = LocalDate.now().minusDays(ArchiveServiceConfig.getTbbackRemain());
            LocalDateTime cutoffDateTime = cutoffDate.atStartOfDay();
            Date dayDate = Timestamp.valueOf(cutoffDateTime);

            // Only 'db' records still at clean status '0' qualify; the one placeholder takes the
            // cutoff.
            String condition = " fdatabase_type = 'db' and fcleanstatus = '0' and fcreatetime < ? ";
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(dayDate);
            List<ArchiveCrossInfoEntity> ret = ArchiveCrossInfoRepository.get().loadCrossInfoList(condition, paramList);
            doClean(ret);
        } catch (Exception e) {
            log.error("TbbackClean clean error:" + e.getMessage(), e);
        }
    }

    /**
     * Each record has its own try block, so a failing record is logged with its id and the loop
     * goes on.
     */
    public static void doClean(List<ArchiveCrossInfoEntity> ret) {
        for (ArchiveCrossInfoEntity crossInfoEntity : ret) {
            try {
                String entityNumber = crossInfoEntity.getEntitynumber();
                IDataEntityType dataEntityType = ORMConfiguration.innerGetDataEntityType(entityNumber, null);

                DBRoute dbRoute;
                // Archive tasks use the entity's own route key. Other types parse the stored
                // archive route: the current archive maps to the entity's route, any other to the
                // real archive key.
                if(ArchiveTaskTypeEnum.ARCHIVE == crossInfoEntity.getTasktype()){
                    String dbRouteKey = dataEntityType.getDBRouteKey();
                    dbRoute = DBRoute.of(dbRouteKey);
                }else{
                    LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(crossInfoEntity.getArchiveRoute());
                    String realArchiveKey = logicArchiveRoute.getRealArchiveKey();
                    dbRoute = logicArchiveRoute.isCurrentArchive()? DBRoute.of(dataEntityType.getDBRouteKey()) : DBRoute.of(realArchiveKey);
                }
                long taskId = crossInfoEntity.getTaskid();
                String table = dataEntityType.getAlias();
                String queryTable = ArchiveName.of(table).getArchiveMapTable();

                boolean exitsTable = DB.exitsTable(dbRoute, queryTable);
                // With no map table on this route the record is skipped and stays at '0', so later
                // runs select it again.
                if (!exitsTable) {
                    log.info("TbbackClean clean mapTable notExits, mapTable : " + queryTable);
                    continue;
                }

                List<ArchiveTbbakEntity> tbbakEntityList = new ArrayList<>(3);
                DB.query(dbRoute, "select fid, ftaskid, ftable_name, fmap_name, fcleanstatus from " + queryTable
                                + " where ftaskid = ? and fcleanstatus = '0'",
                        new Object[]{taskId}, rs -> {
                            while (rs.next()) {
                                ArchiveTbbakEntity tbbakEntity = new ArchiveTbbakEntity();
                                tbbakEntity.setId(rs.getLong(1));
                                tbbakEntity.setTaskid(rs.getLong(2));
                                tbbakEntity.setTableName(rs.getString(3));
                                tbbakEntity.setMapName(rs.getString(4));
                                tbbakEntity.setCleanstatus(rs.getString(5));
                                tbbakEntityList.add(tbbakEntity);
                            }
                            return null;
                        });

                deletebakTable(dbRoute, queryTable, tbbakEntityList);

                // Recounted rather than taken from the list, because deletebakTable does nothing
                // when another node holds the lock.
                long unCleanCount = DB.query(dbRoute, "select count(fid) from " + queryTable +
                                " where ftaskid = ? and fcleanstatus = '0'", new Object[]{taskId}, rs -> {
                    if (rs.next()){
                        return rs.getLong(1);
                    }
                    return 0L;
                });

                // A task with no backup rows counts 0 and is marked at once; one whose drop was
                // skipped for the lock stays pending for a later run.
                if (unCleanCount == 0) {
                    DB.update(DBRoute.base, " update  t_cbs_archi_cross_info set fcleanstatus = ?, fupdatetime = ? where ftaskid = ?",
                            new Object[] {"2", new Date(), taskId});
                }
            }catch (Exception e){

                StringBuilder str = new StringBuilder();
                str.append("TbbackClean clean error, id:").append(crossInfoEntity.getId())
                        .append(" , error:").append(e.getMessage());
                log.error(str.toString(), e);
            }
        }
    }

    /**
     * The lock key is fixed, so only one node drops backup tables at a time. tryLock does not
     * wait: if the lock is taken the method returns without touching any row.
     */
    public static void deletebakTable(DBRoute dbRoute, String queryTable, List<ArchiveTbbakEntity> tbbakEntityList) {
        try (DLock dLock = DLock.create("archive-drop-bak-table")){
             if (dLock.tryLock()) {
                 tbbakEntityList.forEach( item -> {
                     // The drop happens only if the table still exists, but the row is marked '2'
                     // either way, so a row whose table is already gone still counts as cleaned.
                     if (DB.exitsTable(dbRoute, item.getMapName())) {
                         DB.execute(dbRoute, String.format("DROP TABLE %s", item.getMapName()));
                         ArchiveUtil.logInfo(MessageFormat.format("ArchiveTbbackClean execute,dbRoute:{0},mapTable:{1}, drop table {2}",
                                 dbRoute.getRouteKey(), queryTable, item.getMapName()));
                     }
                     DB.update(dbRoute, String.format("update %s set fcleanstatus = ? where fid = ?", queryTable),
                             new Object[] {"2", item.getId()});
                 });
             }
        }
    }

}

/*
 * Builds the ordered service chain for one task and handles a container failure. The chain is
 * chosen first by task type: ARCHIVESYNC gets the writer chain. Otherwise it depends on whether
 * the entity is a log entity with ES logging enabled (the ES chain) or a DB entity (a chain picked
 * by type and current node). Each branch casts the shared BaseConfiguration to the subtype its
 * services need. The failure handler logs the stack trace and moves the stored task status to
 * FAILED. It publishes the error and, for DB archive or unarchive tasks, sends a FAILED result
 * notification both directly and through MQ.
 */
package kd.bos.archive.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveReflectUtilHandle;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.sync.DestinationVerify;
import kd.bos.archive.sync.service.SyncDataProcessService;
import kd.bos.archive.sync.service.SyncPkInsertService;
import kd.bos.archive.sync.service.SyncStructureCheckService;
import kd.bos.archive.sync.service.SyncTempCleanService;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.resultnotify.ArchiveResultEnum;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.archive.task.resultnotify.mq.ArchiveResultNotifyPublish;
import kd.bos.archive.task.service.StartService;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.BarrierAbortService;
import kd.bos.archive.task.service.db.BarrierService;
import kd.bos.archive.task.service.db.DataCleanService;
import kd.bos.archive.task.service.db.DataMigrateService;
import kd.bos.archive.task.service.db.PkInsertService;
import kd.bos.archive.task.service.db.TbStructureCheckService;
import kd.bos.archive.task.service.db.TempCleanService;
import kd.bos.archive.task.service.elasticsearch.EsDataMigrateService;
import kd.bos.archive.task.service.elasticsearch.EsPkInsertService;
import kd.bos.archive.task.service.elasticsearch.EsTempCleanService;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.context.RequestContext;

/**
 * 任务容器用到的一些公用方法
 */
public class TaskContainerHelper {

    /**
     * 设置节点处理链
     */
    public static void handleServiceCallChain(StartService startService, ArchiveTaskEntity taskEntity, BaseConfiguration configuration) throws Exception {

        // 同步类型的任务，使用数据移动处理链
        if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVESYNC) {
            // ARCHIVESYNC is tested before the log-entity check, so a sync task for a log entity
            // still takes the writer chain.
            handleArchivesyncCallChain(startService, taskEntity, configuration);
        } else if (ArchiveReflectUtilHandle.isLogEntity(taskEntity.getEntitynumber())
                && ESConfig.getDcESServer().isEslogEnable()) {
            // ES日志任务处理链
            ESConfiguration esConfiguration = (ESConfiguration) configuration;
            // ES chain is start, primary key insert, data migrate, temp clean, with no structure
            // check or barrier. The configuration must be an ESConfiguration, or the cast above
            // throws.
            TaskServiceAbst esDataFilterService = new EsPkInsertService(taskEntity, esConfiguration);
            TaskServiceAbst esDataMigrateService = new EsDataMigrateService(taskEntity, esConfiguration);
            TaskServiceAbst esTempCleanService = new EsTempCleanService(taskEntity, esConfiguration);
            startService.setNext(esDataFilterService);
            esDataFilterService.setNext(esDataMigrateService);
            esDataMigrateService.setNext(esTempCleanService);
        } else {
            // 分库分表任务处理链
            DBConfiguration dbConfiguration = (DBConfiguration) configuration;
            // All seven DB services are created up front, but each branch below links only some of
            // them. A service that is never linked is never reached from startService.
            TaskServiceAbst tbStructureCheckService = new TbStructureCheckService(taskEntity, dbConfiguration);
            TaskServiceAbst pkInsertService = new PkInsertService(taskEntity, dbConfiguration);
            TaskServiceAbst dataMigrateService = new DataMigrateService(taskEntity, dbConfiguration);
            TaskServiceAbst barrierService = new BarrierService(taskEntity);
            TaskServiceAbst barrierAbortService = new BarrierAbortService(taskEntity);
            TaskServiceAbst dataCleanService = new DataCleanService(taskEntity, dbConfiguration);
            TaskServiceAbst tempCleanService = new TempCleanService(taskEntity, dbConfiguration);

            // 组装服务处理链
            if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVE || taskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE) {
                // 使用xdb配置, 第一次处理的时候，修改index为表的第一个索引
                if (dbConfiguration.isXdb()) {
                    // Only ARCHIVE (not UNARCHIVE) with an index of zero or less, treated as the
                    // first run, moves the index. A first sharding index of -1 leaves the stored
                    // index untouched.
                    if(taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVE && taskEntity.getIndex() <= 0) {
                        long firstIndex = dbConfiguration.getFirstShardingIndex();
                        if (firstIndex != -1L) {
                            // 更新index
                            ArchiveTaskRepository.get().updateIndex(taskEntity.getId(), firstIndex);
                        }
                        // Called whether or not the index was updated, as long as this first-run
                        // ARCHIVE branch was entered.
                        dbConfiguration.flushTaskEntity(); // 将taskEntity实体传入configuration
                    }
                }

                // 已越过数据迁移节点的任务不再校对结构、获取主键，直接从barrier开始
                if (taskEntity.getTasknode() != ArchiveTaskNodeEnum.TASKSTART
                        && taskEntity.getTasknode() != ArchiveTaskNodeEnum.TBSTRUCTCHK
                        && taskEntity.getTasknode() != ArchiveTaskNodeEnum.PKINSERT
                        && taskEntity.getTasknode() != ArchiveTaskNodeEnum.DATAMIGRATE) {
                    // Any node other than TASKSTART, TBSTRUCTCHK, PKINSERT or DATAMIGRATE resumes
                    // here. For example, a task already at a later node runs barrier, data clean,
                    // temp clean.
                    startService.setNext(barrierService);
                    barrierService.setNext(dataCleanService);
                    dataCleanService.setNext(tempCleanService);
                } else {
                    // A task at TASKSTART through DATAMIGRATE runs structure check, primary key
                    // insert, data migrate, barrier abort. Data clean and temp clean are not
                    // linked on this pass.
                    startService.setNext(tbStructureCheckService);
                    tbStructureCheckService.setNext(pkInsertService);
                    pkInsertService.setNext(dataMigrateService);
                    dataMigrateService.setNext(barrierAbortService);
                }
                // 数据清理不需要校对存储结构，不需要barrier
            } else if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.DATACLEAN) {
                // DATACLEAN skips the structure check and barrier: start, primary key insert, data
                // migrate, temp clean.
                startService.setNext(pkInsertService);
                pkInsertService.setNext(dataMigrateService);
                dataMigrateService.setNext(tempCleanService);
            } else if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.DATASYNC) {
                // DATASYNC checks structure but uses no barrier. A DB task whose type matches none
                // of these branches leaves startService with no next service.
                startService.setNext(tbStructureCheckService);
                tbStructureCheckService.setNext(pkInsertService);
                pkInsertService.setNext(dataMigrateService);
                dataMigrateService.setNext(tempCleanService);
            }
        }
    }

    /**
     * 设置数据移动类型任务的处理链
     */
    public static void handleArchivesyncCallChain(StartService startService, ArchiveTaskEntity taskEntity, BaseConfiguration configuration) throws Exception {

        // A configuration of another subtype fails this cast. The resulting exception is caught by
        // TaskContainer.start like any other failure.
        WriterConfiguration writerConfiguration = (WriterConfiguration) configuration;

        // 数据写入目标端校验
        DestinationVerify.verify(writerConfiguration);
        // 使用xdb配置, 第一次处理的时候，修改index为表的第一个索引
        if (writerConfiguration.isXdb() && taskEntity.getIndex() <= 0) {
            long firstIndex = writerConfiguration.getFirstShardingIndex();
            if (firstIndex != -1L) {
                // 更新index
                ArchiveTaskRepository.get().updateIndex(taskEntity.getId(), firstIndex);
            }
            writerConfiguration.flushTaskEntity(); // 将taskEntity实体传入configuration
        }

        // Sync chain is structure check, primary key insert, data process, temp clean. It is built
        // only after the destination verification above.
        TaskServiceAbst syncStructureCheckService = new SyncStructureCheckService(taskEntity, writerConfiguration);
        TaskServiceAbst syncPkInsertService = new SyncPkInsertService(taskEntity, writerConfiguration);
        TaskServiceAbst syncDataProcessService = new SyncDataProcessService(taskEntity, writerConfiguration);
        TaskServiceAbst syncTempCleanService = new SyncTempCleanService(taskEntity, writerConfiguration);

        startService.setNext(syncStructureCheckService);
        syncStructureCheckService.setNext(syncPkInsertService);
        syncPkInsertService.setNext(syncDataProcessService);
        syncDataProcessService.setNext(syncTempCleanService);
    }

    /**
     * 容器线程处理任务时发生异常时候的处理：
     * 1、记录日志异常
     * 2、直接将任务状态更改为失败
     * 3、归档、解档的DB任务通知归档失败结果
     *
     * @param e 异常
     * @param taskEntity 任务对象
     * @param configuration 任务配置，可能为空
     */
    public static void catchContainerThrowable(Throwable e, ArchiveTaskEntity taskEntity, BaseConfiguration configuration) {
        // The full stack trace is rendered to a string so it goes into both the error log and the
        // published log message.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));

        // The account id of the current request context is prefixed to the entity number as
        // account#entity in the message.
        RequestContext rc = RequestContext.get();
        String error = MessageFormat.format("ArchiveTaskHandler handler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
            taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(), sw.toString());
        ArchiveUtil.logError(error, e);

        // The task is reloaded from the repository so its stored status decides the move.
        // UNEXECUTED moves to FAILED, and any other status is passed as EXECUTING moving to
        // FAILED.
        ArchiveTaskEntity curTaskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());
        if (ArchiveTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()) {
            ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(),
                ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.FAILED);
        } else {
            ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(),
                ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
        }

        // The task id is passed for both of the first two arguments.
        ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getId(),
            taskEntity.getEntitynumber(), error, "MOVINGHANDLER");


        // 归档、解档任务出现异常时，通知归档失败
        if((ArchiveTaskTypeEnum.ARCHIVE == curTaskEntity.getTasktype() || ArchiveTaskTypeEnum.UNARCHIVE == curTaskEntity.getTasktype())) {
            // The type test above uses the reloaded task. Only a DBConfiguration gets a result
            // notification, so a null configuration or an ES or writer configuration gets none.
            if(configuration instanceof DBConfiguration) {
                // The route is the config entity's archive route with its logic suffix appended
                // directly, with no separator.
                String archiveRoute = configuration.getConfigEntity().getArchiveRoute() + configuration.getConfigEntity().getLogicSuffix();
                ArchiveTaskEntity rootTaskEntity = taskEntity;
                // A root id of 0, or one equal to the task's own id, means the task is its own
                // root. Otherwise the root is loaded, and if that load yields null the root entity
                // number sent is an empty string.
                if (taskEntity.getRootid() != 0 && taskEntity.getRootid() != taskEntity.getId()) {
                    rootTaskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getRootid());
                }
                // 通知归档失败
                DBArchiveResultNotifier.fireArchiveResultNotify(ArchiveResultEnum.FAILED.name(), taskEntity.getEntitynumber(),
                    null != rootTaskEntity ? rootTaskEntity.getEntitynumber() : "",
                    taskEntity.getId(), taskEntity.getSchedulercdid(), archiveRoute, 0L);
                // 发送至MQ
                ArchiveResultNotifyPublish.get().publishResultNotify(ArchiveResultEnum.FAILED.name(), taskEntity.getEntitynumber(),
                    null != rootTaskEntity ? rootTaskEntity.getEntitynumber() : "",
                    taskEntity.getId(), taskEntity.getSchedulercdid(), archiveRoute, 0L);
            }
        }
        // Logged at the end of failure handling whether or not a notification was sent.
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler end,entitynumber:{0}, taskId:{1}",
            taskEntity.getEntitynumber(), taskEntity.getId()));
    }
}

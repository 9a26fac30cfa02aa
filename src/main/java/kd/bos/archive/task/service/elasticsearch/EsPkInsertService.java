/*
 * Runs the data-filter step of an Elasticsearch archive task. It first checks the configured
 * QFilter against the shapes LogEntityQFilterUtil.verify accepts. It then lists the indices under
 * the table prefix that the filter matches. When any match, it replaces the task's split-task rows
 * with one per matching index. Progress descriptions are stored through mp before and after the
 * work.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.bundle.BosRes;
import kd.bos.orm.query.QFilter;

public class EsPkInsertService extends TaskServiceAbst {
    private ESConfiguration configuration;
    private QFilter conditionQFilter;

    public EsPkInsertService(ArchiveTaskEntity taskEntity, ESConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.PKINSERT);

        this.configuration = configuration;
        // The filter is parsed once from the config entity at construction and reused by
        // doArchive.
        this.conditionQFilter = ArchiveUtil.parse2QFilter(configuration.getConfigEntity());
    }

    @Override
    public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive begin,"
                + "entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

        // 设置当前步骤描述
        mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_4", "Perform data filtering"));
        mp.store();

        // Any filter outside the shapes verify accepts stops the task here, with a logged and
        // published error, before any index is listed.
        if (!LogEntityQFilterUtil.verify(conditionQFilter)) {
            String error = MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive Failed,"
                    + "entitynumber:{0}, taskId:{1}, errorinfo:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), "qfilter config error");
            ArchiveUtil.logInfo(error);

            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getId(),
                    taskEntity.getEntitynumber(), error, getProgressType());

            throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
        }

        // 尝试判断分表的日期是否满足条件，然后设置到迁档表中
        // index 的索引前缀
        String prefix = IndexNameUtil.getTableIndexPrefix(configuration, false);
        // 迁档的条件判断
        LogEntityQFilterMatch qFilterMatch = new LogEntityQFilterMatch(conditionQFilter);

        // 过滤索引
        List<SplitInfo> splitList = ElasticsearchServiceHelper.qFilterMatch(configuration.getEsClient(), taskEntity, qFilterMatch, prefix, getProgressType());

        // 需要生成分表，将匹配的索引信息保存到数据中
        if (splitList.size() > 0) {
            // Existing split tasks for this task id are deleted first, so rerunning the step
            // replaces them instead of duplicating them; when nothing matches, nothing is deleted
            // and old rows stay.
            ArchiveSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());

            ArchiveTaskNodeEnum taskNodeEnum;
            // The type is read from the configuration's task entity, not from taskEntity;
            // data-clean tasks start their splits at DATACLEAN, all others at TBSTRUCTCHK.
            if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.DATACLEAN) {
                taskNodeEnum = ArchiveTaskNodeEnum.DATACLEAN;
            } else {
                taskNodeEnum = ArchiveTaskNodeEnum.TBSTRUCTCHK;
            }

            ArchiveSplitTaskRepository.get().insertSplitTask(taskEntity.getId(),
                    taskEntity.getEntitynumber(), taskNodeEnum, splitList);
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3", "Data filter complete"));
        // Clears the toPk progress value before the final store.
        mp.setToPk(null);
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format(
                "ArchiveTaskHandler PkInsertService doArchive  end,"
                        + "entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        return false;
    }
}

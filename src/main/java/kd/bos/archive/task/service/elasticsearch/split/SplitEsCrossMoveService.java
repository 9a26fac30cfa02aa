/*
 * Runs the cross-move step of a split archive task: it pairs an EsCrossDataReader with an
 * EsCrossDataWriter under TaskGroupHelper to copy the documents of one Elasticsearch index. The
 * inherited progress record mp holds the resume point. A non-null toPk is passed to the reader as
 * its starting key, and a successful run clears toPk and stores the record. A failed run is
 * logged, published to the archive log and rethrown, and toPk is not cleared.
 */
package kd.bos.archive.task.service.elasticsearch.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupHelper;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.elasticsearch.EsCrossDataReader;
import kd.bos.archive.task.taskgroup.elasticsearch.EsCrossDataWriter;
import kd.bos.bundle.BosRes;

public class SplitEsCrossMoveService extends SplitTaskServiceAbst {

    private ESConfiguration configuration;

    public SplitEsCrossMoveService(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.CROSSMOVE);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService doArchive begin,entitynumber:{0}, splitTaskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        // The index name is built with the flag false, the same call the clean step uses, so both
        // steps of a split task address the same index.
        String indexName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), false);
        boolean isContinue = false;
        Object prePk = null;
        // A stored toPk means an earlier run stopped part way. For example, toPk 1001 is handed to
        // the reader as prePk, and the progress text switches to the continue-migration message.
        if (mp.getToPk() != null) {
            prePk = mp.getToPk();
            isContinue = true;
        }
        if (isContinue) {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsCrossMoveService_0", "ES archive dump, continue migration, index: {0}, lastPk: {1}", new Object[]{indexName, prePk}));
        } else {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsCrossMoveService_1", "ES archive dump, start migration, index: {0}", new Object[]{indexName}));
        }
        Reader pkReader = new EsCrossDataReader(splitTaskEntity, configuration, prePk);
        // The writer gets mp as well as the task entity, so it has access to the same progress
        // record that holds toPk.
        Writer pkWriter = new EsCrossDataWriter(splitTaskEntity, configuration, mp);
        pkWriter.setBufferSize(ArchiveConstant.ES_CROSS_INSERT_PAGE_SIZE);
        // The label "SPLIT#" plus the task node key is also used when the failure is published, so
        // the run and its error record carry the same tag.
        Communication runnerCommunication = TaskGroupHelper.taskGroupStart(pkWriter, pkReader, configuration, "SPLIT#" + splitTaskEntity.getTasknode().getKey());
        if (runnerCommunication.getState() == State.FAILED) {
            // The stack trace is turned into text once and then reused in the log message, the
            // published record and the rethrown exception.
            StringWriter sw = new StringWriter();
            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService stateReturnFailed,entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), sw.toString());
            ArchiveUtil.logError(error, runnerCommunication.getThrowable());
            ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getTaskid(), splitTaskEntity.getEntitynumber(), error,
                    "SPLIT#" + splitTaskEntity.getTasknode().getKey());
            throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
        }
        mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsCrossMoveService_2", "ES archive dump, index: {0}, migration complete", new Object[]{indexName}));
        // Clearing toPk before store means a later run of this step starts from the beginning
        // instead of resuming.
        mp.setToPk(null);
        mp.store();
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService doArchive  end,entitynumber:{0}, splitTaskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        return false;
    }
}

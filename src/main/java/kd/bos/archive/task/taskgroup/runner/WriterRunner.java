/*
 * Runs the writer on its own thread and reports either its normal end or any Throwable to the
 * shared Communication. The group succeeds only after both this runner and the reader runner
 * report their end.
 */
package kd.bos.archive.task.taskgroup.runner;

import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.transport.exchanger.RecordReceiver;

/**
 * Runs the writer until the reader's stream ends.
 */
public class WriterRunner extends AbstractRunner {

    private final Writer writer;
    private RecordReceiver recordReceiver;

    public WriterRunner(Writer writer) {
        this.writer = writer;
    }

    public void setRecordReceiver(RecordReceiver recordReceiver) {
        this.recordReceiver = recordReceiver;
    }

    @Override
    public void run() {
        try {
            writer.startWrite(recordReceiver);
            runnerCommunication.reportWriterEnd();
        } catch (Throwable t) {
            runnerCommunication.reportFailed(t);
        }
    }
}

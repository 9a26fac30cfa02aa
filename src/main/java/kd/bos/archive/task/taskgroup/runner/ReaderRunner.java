/*
 * Catches every Throwable, errors included, so a reader failure reaches the shared Communication
 * instead of ending the thread unseen. The end is reported only after both the read and terminate
 * return.
 */
package kd.bos.archive.task.taskgroup.runner;

import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;

/**
 * Runs the reader, then flushes its last records and ends the stream for the writer.
 */
public class ReaderRunner extends AbstractRunner {

    private final Reader reader;
    private RecordSender recordSender;

    public ReaderRunner(Reader reader) {
        this.reader = reader;
    }

    public void setRecordSender(RecordSender recordSender) {
        this.recordSender = recordSender;
    }

    @Override
    public void run() {
        try {
            reader.startRead(recordSender);
            // Without the end marker, the writer's blocking pull would never return.
            recordSender.terminate();
            runnerCommunication.reportReaderEnd();
        } catch (Throwable t) {
            runnerCommunication.reportFailed(t);
        }
    }
}

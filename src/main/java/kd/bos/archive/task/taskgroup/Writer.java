/*
 * Sink side of a task group: startWrite consumes records from the receiver, and the batch size is
 * configured through setBufferSize.
 */
package kd.bos.archive.task.taskgroup;

import java.sql.SQLException;

import kd.bos.archive.transport.exchanger.RecordReceiver;

/**
 * Takes the records of a task group in batches of bufferSize.
 */
public interface Writer {

    void setBufferSize(int bufferSize);

    void startWrite(RecordReceiver recordReceiver) throws SQLException;
}

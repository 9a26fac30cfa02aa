/*
 * Source side of a task group: an implementation pushes every record it produces through the given
 * sender.
 */
package kd.bos.archive.task.taskgroup;

import kd.bos.archive.transport.exchanger.RecordSender;

/**
 * Reads records and sends them to the writer side of a task group.
 */
public interface Reader {

    void startRead(RecordSender recordSender);
}

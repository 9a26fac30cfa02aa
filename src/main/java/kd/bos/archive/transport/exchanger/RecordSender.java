/*
 * Push side used by a reader; records may be held in a buffer until they are flushed.
 */
package kd.bos.archive.transport.exchanger;

import kd.bos.archive.transport.record.Record;

public interface RecordSender {

    void sendToWriter(Record record);

    /** Flushes, then ends the stream. */
    void terminate();
}

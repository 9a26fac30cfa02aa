/*
 * Pull side of the exchange between a task group's reader and writer, one record per call.
 */
package kd.bos.archive.transport.exchanger;

import kd.bos.archive.transport.record.Record;

public interface RecordReceiver {

    /** Next record, or null at end of stream or on interrupt. */
    Record getFromReader();
}

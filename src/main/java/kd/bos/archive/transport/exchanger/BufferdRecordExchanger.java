/*
 * Batches records so that the channel is used once per buffer. The sender side collects records
 * and pushes each full buffer. The receiver side refills its buffer with one pull and hands
 * records out one at a time. A shared marker object ends the stream, and once the receiver has
 * seen it every later call returns null.
 */
package kd.bos.archive.transport.exchanger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.record.Record;

/**
 * Moves records through the channel in buffers; one instance is used as sender or as receiver.
 */
public class BufferdRecordExchanger implements RecordSender, RecordReceiver {

    /**
     * Compared by identity, so no real record can be mistaken for the end marker.
     */
    private static final Record TERMINATE = new Record() {
    };

    private final Channel channel;
    private final int bufferSize;
    private final List<Record> buffer;
    private int bufferIndex;
    private boolean shutdown;

    public BufferdRecordExchanger(Channel channel, boolean isCross) {
        this.channel = channel;
        // Capped at the channel capacity: a buffer constant of 1000 on a channel of 512 gives 512,
        // so neither a flush nor a pull asks for more than the queue holds.
        this.bufferSize = Math.min(isCross ? ArchiveConstant.CROSS_BUFFER_SIZE : ArchiveConstant.BUFFER_SIZE, channel.getCapacity());
        this.buffer = new ArrayList<>(bufferSize);
    }

    @Override
    public void sendToWriter(Record record) {
        buffer.add(record);
        if (buffer.size() >= bufferSize) {
            flush();
        }
    }

    private void flush() {
        channel.pushAll(buffer);
        buffer.clear();
    }

    @Override
    public void terminate() {
        flush();
        if (!Thread.currentThread().isInterrupted()) {
            channel.pushTerminate(TERMINATE);
        }
    }

    @Override
    public Record getFromReader() {
        if (shutdown) {
            return null;
        }
        if (bufferIndex >= buffer.size()) {
            buffer.clear();
            bufferIndex = 0;
            channel.pullAll(buffer, bufferSize);
        }
        // If the pull added nothing, as happens after an interrupt, the missing record counts as
        // the end, and the caller gets null instead of blocking again.
        Record record = bufferIndex < buffer.size() ? buffer.get(bufferIndex++) : TERMINATE;
        if (record == TERMINATE) {
            shutdown = true;
            return null;
        }
        return record;
    }
}

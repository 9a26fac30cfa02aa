/*
 * Backs the channel with a fixed-size ArrayBlockingQueue whose size comes from ArchiveConstant and
 * depends on whether the transfer is cross. The queue's put and take supply the blocking. An
 * InterruptedException is turned back into the thread's interrupt flag instead of being thrown.
 */
package kd.bos.archive.transport.channel.memory;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.record.Record;

/**
 * Channel over a bounded in-memory queue.
 */
public class MemoryChannel extends Channel {

    private final ArrayBlockingQueue<Record> queue;
    private final int capacity;

    public MemoryChannel(boolean isCross) {
        this.capacity = isCross ? ArchiveConstant.CROSS_CHANNEL_CAPACITY : ArchiveConstant.CHANNEL_CAPACITY;
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public void pushAll(Collection<Record> records) {
        try {
            for (Record record : records) {
                // An interrupt partway through leaves the records before it queued and drops the
                // rest of the collection.
                queue.put(record);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void pushTerminate(Record terminate) {
        try {
            queue.put(terminate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void pullAll(Collection<Record> into, int max) {
        try {
            // take blocks for the first record, then drainTo adds only what is already queued,
            // without waiting. With max 100 and 30 records queued, take gets one and drainTo gets
            // the other 29.
            into.add(queue.take());
            queue.drainTo(into, max - 1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

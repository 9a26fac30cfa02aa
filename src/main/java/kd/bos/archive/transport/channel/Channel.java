/*
 * Abstract transport between the reader and writer of one group. The terminate push marks the end
 * of the stream, and the pull bound keeps each receiver fill within a fixed size.
 */
package kd.bos.archive.transport.channel;

import java.util.Collection;

import kd.bos.archive.transport.record.Record;

/**
 * FIFO between one reader and one writer. On interrupt a push or pull returns at once and keeps
 * the interrupt flag; a pull then adds nothing.
 */
public abstract class Channel {

    public abstract int getCapacity();

    /** Blocks while full. */
    public abstract void pushAll(Collection<Record> records);

    /** Blocks while full. */
    public abstract void pushTerminate(Record terminate);

    /** Blocks until at least one record is there, then takes up to max. */
    public abstract void pullAll(Collection<Record> into, int max);
}

package kd.bos.archive.transport.record;

/**
 * A record passed from reader to writer.
 */
public interface Record {
}

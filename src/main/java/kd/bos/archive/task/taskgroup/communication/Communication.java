/*
 * Tracks one task group's outcome. The runners report the end of reading and the end of writing,
 * and the group becomes SUCCEEDED only once both ends are in while it is still RUNNING. Every
 * public method is synchronized on the instance, so reports from the two runner threads and polls
 * from the executor see a consistent state.
 */
package kd.bos.archive.task.taskgroup.communication;

import kd.bos.archive.task.enums.State;

/**
 * State shared by the reader, the writer and the polling executor of one task group. FAILED is
 * final and keeps the first throwable.
 */
public class Communication {

    private State state = State.RUNNING;
    private Throwable throwable;
    private boolean readerEnd;
    private boolean writerEnd;

    public synchronized State getState() {
        return state;
    }

    public synchronized Throwable getThrowable() {
        return throwable;
    }

    public synchronized boolean isFinished() {
        return state != State.RUNNING;
    }

    public synchronized boolean isFailed() {
        return state == State.FAILED;
    }

    public synchronized void reportReaderEnd() {
        readerEnd = true;
        checkSucceeded();
    }

    public synchronized void reportWriterEnd() {
        writerEnd = true;
        checkSucceeded();
    }

    /**
     * A failure reported after success still turns SUCCEEDED into FAILED; only a second failure is
     * ignored.
     */
    public synchronized void reportFailed(Throwable t) {
        if (state != State.FAILED) {
            state = State.FAILED;
            throwable = t;
        }
    }

    /**
     * The caller already holds the lock; the RUNNING check keeps a late end report from turning a
     * failed group into a succeeded one.
     */
    private void checkSucceeded() {
        if (readerEnd && writerEnd && state == State.RUNNING) {
            state = State.SUCCEEDED;
        }
    }
}

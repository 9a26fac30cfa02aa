/*
 * Checks TaskGroupExecutor, which passes RowRecords from a Reader to a Writer in batches and
 * reports the outcome through a Communication. Tests plug in a WriterAbst whose doBatchInsert
 * records each batch's pks and thread, or throws, and a lambda Reader that sends rows. They then
 * check order and batch sizes, that a failure on either side is reported and the other side's
 * thread ends, and that ArchiveUtil.newThreadAndCall passes on the caller's RequestContext and
 * rethrows.
 */
package kd.bos.archive.task.taskgroup;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.context.RequestContext;

/**
 * A group that fails to stop its threads makes the test fail after 60 seconds instead of hanging
 * the build.
 */
@Timeout(60)
class TaskGroupExecutorTest {

    /**
     * One entry per doBatchInsert call, holding that batch's pks in arrival order.
     */
    private final List<List<Object>> batches = new ArrayList<>();
    /**
     * The threads are captured so the tests can join them and check that they ended.
     */
    private final AtomicReference<Thread> writerThread = new AtomicReference<>();
    private final AtomicReference<Thread> readerThread = new AtomicReference<>();

    /**
     * One column holding the pk, so batches can be checked by pk alone.
     */
    private static RowRecord row(long pk) {
        RowRecord r = new RowRecord(1);
        r.setPk(pk);
        r.setColumn(0, pk);
        return r;
    }

    /**
     * With failure set, every batch insert throws it; otherwise the batch's pks are appended to
     * batches.
     */
    private Writer writer(RuntimeException failure) {
        return new WriterAbst(new BaseConfiguration(task()) { }, null) {
            @Override
            protected void doBatchInsert(List<RowRecord> buffer) throws SQLException {
                writerThread.set(Thread.currentThread());
                if (failure != null) {
                    throw failure;
                }
                List<Object> pks = new ArrayList<>();
                buffer.forEach(r -> pks.add(r.getPk()));
                batches.add(pks);
            }
        };
    }

    private static ArchiveTaskEntity task() {
        ArchiveTaskEntity task = new ArchiveTaskEntity();
        task.setId(42L);
        return task;
    }

    /**
     * Assertions read the state right after doStart returns, so doStart must block until the group
     * has succeeded or failed.
     */
    private Communication run(Writer writer, Reader reader) throws InterruptedException {
        Communication comm = new Communication();
        TaskGroupExecutor.taskGroup(writer, reader, new BaseConfiguration(task()) { }, comm, "T").doStart();
        return comm;
    }

    @Test
    void deliversAllRecordsInOrderInBatches() throws Exception {
        Writer writer = writer(null);
        // 2600 rows at a buffer of 700 give 700, 700, 700 and a final flush of 500.
        writer.setBufferSize(700);
        Communication comm = run(writer, sender -> {
            for (long i = 0; i < 2600; i++) {
                sender.sendToWriter(row(i));
            }
        });
        assertEquals(State.SUCCEEDED, comm.getState());
        assertNull(comm.getThrowable());
        List<Object> all = new ArrayList<>();
        batches.forEach(all::addAll);
        assertEquals(List.of(700, 700, 700, 500), batches.stream().map(List::size).toList());
        for (int i = 0; i < all.size(); i++) {
            assertEquals((long) i, all.get(i));
        }
    }

    @Test
    void failingReaderFailsGroupAndStopsWriter() throws Exception {
        RuntimeException boom = new RuntimeException("reader down");
        Communication comm = run(writer(null), sender -> {
            // The pause leaves the writer waiting for rows when the reader starts.
            sleep(100);
            for (long i = 0; i < 1000; i++) {
                sender.sendToWriter(row(i));
            }
            // The reader fails after sending 1000 rows.
            throw boom;
        });
        assertEquals(State.FAILED, comm.getState());
        assertSame(boom, comm.getThrowable());
        // the writer was waiting for more rows: interrupted, it flushes what it holds and ends
        Thread w = awaitSet(writerThread);
        w.join(5000);
        assertFalse(w.isAlive());
        // All 1000 rows sent before the failure arrive as one batch.
        assertEquals(1000, batches.get(0).size());
    }

    @Test
    void failingWriterFailsGroupAndStopsReader() throws Exception {
        RuntimeException boom = new RuntimeException("writer down");
        Communication comm = run(writer(boom), sender -> {
            readerThread.set(Thread.currentThread());
            sleep(100);
            long pk = 0;
            // The reader only stops when interrupted, so its ending shows the group interrupted it
            // after the writer failed.
            while (!Thread.currentThread().isInterrupted()) {
                for (int i = 0; i < 500; i++) {
                    sender.sendToWriter(row(pk++));
                }
            }
        });
        assertEquals(State.FAILED, comm.getState());
        assertSame(boom, comm.getThrowable());
        Thread r = readerThread.get();
        r.join(5000);
        assertFalse(r.isAlive());
    }

    @Test
    void newThreadAndCallRunsWithCallerContextAndRethrows() {
        // The account id is set on the calling thread and must be visible inside the new thread.
        RequestContext.set(RequestContext.create("srt-account"));
        AtomicReference<String> seen = new AtomicReference<>();
        ArchiveUtil.newThreadAndCall(true, () -> {
            seen.set(Thread.currentThread().getName() + "|" + RequestContext.get().getAccountId());
            return null;
        });
        assertNotEquals(Thread.currentThread().getName(), seen.get().split("\\|")[0]);
        assertEquals("srt-account", seen.get().split("\\|")[1]);

        IllegalStateException boom = new IllegalStateException("call failed");
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> ArchiveUtil.newThreadAndCall(true, () -> { throw boom; }));
        Throwable t = thrown;
        // The failure may come back wrapped, so the cause chain is walked until the original
        // exception is found.
        while (t != null && t != boom) {
            t = t.getCause();
        }
        assertSame(boom, t);
    }

    /**
     * Polls up to 50 times at 100 ms intervals, about five seconds, and returns null if nothing
     * was set.
     */
    private static Thread awaitSet(AtomicReference<Thread> ref) throws InterruptedException {
        for (int i = 0; i < 50 && ref.get() == null; i++) {
            Thread.sleep(100);
        }
        return ref.get();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so a reader interrupted while sleeping still sees
            // isInterrupted and leaves its loop.
            Thread.currentThread().interrupt();
        }
    }
}

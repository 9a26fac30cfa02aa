/*
 * Base writer that groups records from a receiver into batches and hands each batch to the
 * subclass's doBatchInsert. The batch size defaults to ArchiveConstant.INSERT_PAGE_SIZE and can be
 * changed with setBufferSize. A new size takes effect at the next startWrite, which sizes the
 * buffer from it.
 */
package kd.bos.archive.task.taskgroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.RowRecord;

public abstract class WriterAbst implements Writer{

    protected BaseConfiguration configuration;
    protected IProgress progress;
    protected int bufferSize;

    public WriterAbst(BaseConfiguration configuration, IProgress progress) {
        this.configuration = configuration;
        this.progress = progress;
        this.bufferSize = ArchiveConstant.INSERT_PAGE_SIZE;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public void startWrite(RecordReceiver recordReceiver) throws SQLException {
        List<RowRecord> writerBuffer = new ArrayList<>(bufferSize);
        Record record;
        // Reading stops when the receiver returns null or the thread is interrupted. The last
        // partial batch is still flushed below.
        while ((record = recordReceiver.getFromReader()) != null && !Thread.currentThread().isInterrupted()){
            writerBuffer.add(((RowRecord) record));
            if (writerBuffer.size() >= bufferSize) {
                // The same list is cleared and reused after each call, so doBatchInsert must copy
                // any rows it wants to keep.
                this.doBatchInsert(writerBuffer);
                writerBuffer.clear();
            }
        }
        // 最后剩的
        if (!writerBuffer.isEmpty()) {
            this.doBatchInsert(writerBuffer);
            writerBuffer.clear();
        }
    }

    protected abstract void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException;
}

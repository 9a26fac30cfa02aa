/*
 * Drains the configured archive plugin's iterator and sends each element to the writer as a
 * one-column key record. The iterator is closed after a normal finish and also when sending fails.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.engine.ArchivePluginEngineFactory;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;

public class PkForwardPluginReader implements Reader {

    private DBConfiguration configuration;

    public PkForwardPluginReader(DBConfiguration configuration){
        this.configuration = configuration;
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Iterator iterator = ArchivePluginEngineFactory.get().parserIterator(configuration.getArchivePlugin());
        try {
            // Interruption is checked once, before iteration, and not between elements.
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            while (iterator.hasNext()){
                RowRecord rowRecord = new RowRecord(1);
                Object pkValue = iterator.next();
                // Plugins may yield either raw key values or Rows; for a Row, its first column is
                // the key.
                if(pkValue instanceof Row){
                    pkValue = ((Row) pkValue).get(0);
                }
                rowRecord.setPk(pkValue);
                rowRecord.setColumn(0, pkValue);
                recordSender.sendToWriter(rowRecord);
            }
        } catch ( Exception | Error e){
            close(iterator);
            throw ExceptionUtil.wrap(e);
        }
        close(iterator);
    }

    /**
     * Only AutoCloseable iterators are closed. A failure while closing is swallowed so it cannot
     * hide the original exception.
     */
    void close(Iterator iterator){
        if(iterator instanceof AutoCloseable){
            try{
                ((AutoCloseable) iterator).close();
            } catch (Exception ex){
                // ignore
            }
        }
    }
}

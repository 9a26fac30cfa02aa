/*
 * Pages through one table's primary keys in ascending order and sends each key to the writer as a
 * one-column RowRecord. A row qualifies when its modify-time column is later than the configured
 * maximum, if one is set, and its key is above the cursor. The cursor starts at lastPk and
 * advances to the last key of each page. Reading stops on a short page or on thread interruption.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;

public class PkForwardDbReader implements Reader {

    private DBConfiguration configuration;
    private Object lastPk;
    private String modifyTimeField;

    public PkForwardDbReader(DBConfiguration configuration, Object lastPk, String modifyTimeField){
        this.configuration = configuration;
        this.lastPk = lastPk;
        this.modifyTimeField = modifyTimeField;
    }

    @Override
    public void startRead(RecordSender recordSender) {
        // The cutoff is read once, so every page filters against the same time.
        Date maxModifytime = configuration.getMaxModifytime();
        // This is the column alias, because the key is used inside hand-built SQL.
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias();
        Object fromPK = lastPk;
        do {
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            // 从 lastPk 开始按主键顺序分页捞数据
            StringBuilder condition = new StringBuilder(256);
            List<Object> paramList = new ArrayList<>(2);
            // Placeholders and parameters are appended in the same order. With both filters set,
            // the clause reads "<modifyTimeField> > ? and <pk>>?" with parameters [maxModifytime,
            // fromPK].
            if(maxModifytime != null){
                condition.append(" ").append(modifyTimeField).append(" > ? ");
                paramList.add(maxModifytime);
            }
            if (fromPK != null) {
                if(condition.toString().length() > 0){
                    condition.append(" and ");
                }
                condition.append(pkField).append(">?");
                paramList.add(fromPK);
            }
            // The where keyword is prefixed only when some filter exists, so with neither a cutoff
            // nor a cursor the whole table is read in key order.
            if(condition.toString().length() > 0){
                condition.insert(0, " where ");
            }
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append( " ").append(pkField);
            sql.append(" from ").append(configuration.getMainTable());
            if( condition!= null && condition.length() > 0){
                sql.append(condition);
            }
            sql.append(" order by ").append(pkField);
            String s = ArchiveUtil.wrapSQL(sql.toString(), false, false);
            AtomicInteger finalSize = new AtomicInteger();
            try (DataSet dataSet = DB.queryDataSet("PkForwardDbReader", configuration.getFromRoute(), s, paramList.toArray())) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(0);
                    // The cursor tracks the last row sent, so the next page starts strictly after
                    // it.
                    fromPK = pkValue;
                    rowRecord.setPk(pkValue);
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
            }
            // A short page means no more rows. A full page may be followed by one empty query.
            if(finalSize.get() < ArchiveConstant.PAGE_SIZE){
                break;
            }
        } while (true);
    }
}

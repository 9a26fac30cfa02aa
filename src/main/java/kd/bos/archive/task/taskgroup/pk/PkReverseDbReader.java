/*
 * Sends the bill ids recorded for this task in the reverse-archive record table, in pages, to the
 * writer as one-column key records. Pages follow fbillid order, with the last id sent as the
 * cursor, starting after lastPk. Reading stops on a short page or on thread interruption.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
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
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * 分页查询反归档记录表中的数据
 */
public class PkReverseDbReader implements Reader {
    private DBConfiguration configuration;
    private Object lastPk;
    private PkTypeEnum pkTypeEnum;

    public PkReverseDbReader(DBConfiguration configuration, Object lastPk){
        this.configuration = configuration;
        this.lastPk = lastPk;
        // The entity's key type decides whether ids read back are turned into Long.
        this.pkTypeEnum = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Object fromPK = lastPk;
        do {
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            StringBuilder sql = new StringBuilder(128);
            // This table is read through DBRoute.base rather than the configuration's source
            // route.
            sql.append(" select top ").append(ArchiveConstant.PAGE_SIZE).append(" fbillid from t_cbs_archi_reverse_mvrcd ");
            sql.append(" where ftaskid = ? ");
            List<Object> paramList = new ArrayList<>(1);
            paramList.add(configuration.getTaskEntity().getId());
            if(fromPK != null){
                sql.append(" and fbillid > ? ");
                // The cursor is bound as text whatever the key type, for example 123L is bound as
                // "123".
                paramList.add(fromPK.toString());
            }
            sql.append(" order by fbillid ");
            String s = ArchiveUtil.wrapSQL(sql.toString(), false, true);
            AtomicInteger finalSize = new AtomicInteger();
            // Rows are limited to the current task id, so each task reads only its own records.
            try (DataSet dataSet = DB.queryDataSet("PkReverseDbReader", DBRoute.base, s, paramList.toArray())) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(0);
                    // For long-keyed entities each id is parsed, for example "123" becomes 123L,
                    // and a non-numeric id throws NumberFormatException and ends the read. Other
                    // key types keep the value as returned.
                    if(pkTypeEnum == PkTypeEnum.pk_long){
                        pkValue = Long.parseLong(pkValue.toString());
                    }
                    fromPK = pkValue;
                    rowRecord.setPk(pkValue);
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
            }
            // A page shorter than PAGE_SIZE ends the loop; a full page causes one more query.
            if(finalSize.get() < ArchiveConstant.PAGE_SIZE){
                break;
            }
        } while (true);
    }
}

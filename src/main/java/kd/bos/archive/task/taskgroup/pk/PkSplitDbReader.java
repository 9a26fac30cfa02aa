/*
 * Reads one split task's slice of keys, those from headpk through tailpk with the task's shard
 * index, from the archive key-mapping table, and sends them to the writer in ascending fid pages.
 * Each record also carries the split index. The cursor starts at lastPk; when lastPk is null the
 * first page starts at headpk itself. Reading stops on a short page or on thread interruption.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.PkTypeEnum;

public class PkSplitDbReader implements Reader {

    private DBConfiguration configuration;

    private ArchiveSplitTaskEntity splitTaskEntity;

    private Object lastPk;

    private String mainMvTable;

    private PkTypeEnum pkTypeEnum;

    public PkSplitDbReader(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, Object lastPk){
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.lastPk = lastPk;
        // The key-mapping table name comes from the main table and the config entity's suffix.
        this.mainMvTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        // The key type decides whether headpk and tailpk are bound as Long or as strings.
        this.pkTypeEnum = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Object fromPK = lastPk;
        do {
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            List<Object> paramList = new ArrayList<>(2);
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" fid ");
            sql.append(" from ").append(mainMvTable);
            sql.append(" where ");
            // After the first page the bound is exclusive, so the last key sent is not read again.
            // With no cursor, the inclusive headpk bound keeps the first key of the range.
            if(fromPK != null){
                sql.append(" fid > ? ");
                paramList.add(fromPK);
            } else {
                sql.append(" fid >= ? ");
                // For long keys the stored text bound is parsed, for example "1000" becomes 1000L.
                // A non-numeric value throws NumberFormatException before any query runs.
                paramList.add(pkTypeEnum == PkTypeEnum.pk_long
                        ? Long.parseLong(splitTaskEntity.getHeadpk())
                        : splitTaskEntity.getHeadpk());
            }
            sql.append(" and fid <= ? ");
            paramList.add(pkTypeEnum == PkTypeEnum.pk_long ? Long.parseLong(splitTaskEntity.getTailpk()) : splitTaskEntity.getTailpk());
            // Matching findex as well keeps a key range from picking up rows that belong to other
            // shard indexes.
            sql.append(" and findex = ? ");
            paramList.add(splitTaskEntity.getIndex());
            sql.append(" order by fid asc ");
            String s = ArchiveUtil.wrapSQL(sql.toString(), false, true);
            AtomicInteger finalSize = new AtomicInteger();
            try (DataSet dataSet = DB.queryDataSet("PkSplitDbReader", configuration.getFromRoute(), s, paramList.toArray())) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(0);
                    fromPK = pkValue;
                    rowRecord.setPk(pkValue);
                    // The split index travels with every record, so the writer can tell which
                    // shard the key came from.
                    rowRecord.setIndex(splitTaskEntity.getIndex());
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
            }
            // A short page ends the slice; a full page is followed by one more query.
            if(finalSize.get() < ArchiveConstant.PAGE_SIZE){
                break;
            }
        } while (true);
    }
}

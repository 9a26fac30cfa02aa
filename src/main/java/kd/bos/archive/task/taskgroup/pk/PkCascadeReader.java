/*
 * Streams root-entity primary keys to the writer by joining a table of parent keys to the root
 * main table. The constructor resolves table and column names once. startRead then repeats a
 * keyset-paged query, with the last key read as its cursor, until a page comes back short. The
 * cursor is local to startRead, so every call starts again from lastPk.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.orm.ORM;

/**
 * 目前是查询父单据的主键，据此根据join字段建立连接查询根单据的主键
 * 最终归档的数据是根单据
 */
public class PkCascadeReader implements Reader {

    private DBConfiguration configuration;
    private Object lastPk;
    private String mainMvTable;
    private String mainTable;
    private String joinField;
    private String pkField;

    public PkCascadeReader(DBConfiguration configuration, Object lastPk){
        this.configuration = configuration;
        this.lastPk = lastPk;
        // The parent-key table is named from the parent cascade entity's alias and the config
        // entity's suffix, and the join matches its fid column.
        this.mainMvTable = ArchiveName.of(ORM.create().getDataEntityType(configuration.getParentCascadeConfigEntity()
                .getEntitynumber()).getAlias()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        // ARCHIVE tasks read the plain main table; any other task type appends the config's logic
        // suffix to the table name.
        this.mainTable = (configuration.getMainTable())
                + (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE ? "" : configuration.getConfigEntity().getLogicSuffix());
        // The query is raw SQL, so it needs physical column aliases rather than ORM property
        // names.
        joinField = configuration.getRootDT().getProperties().get(configuration.getCascadeConfigEntity().getJoinfield()).getAlias();
        pkField = configuration.getRootDT().getPrimaryKey().getAlias();
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Object fromPK = lastPk;
        do {
            // Interruption is checked only between pages, so a page already being sent is finished
            // first.
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            List<Object> paramList = new ArrayList<>(2);
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append( " B.") .append(pkField);
            sql.append(" from ").append(mainMvTable);
            sql.append(" A inner join ").append(mainTable);
            sql.append(" B on B.").append(joinField).append( " = ").append("A.fid");
            // A null cursor reads from the smallest key. Afterwards only keys above the last one
            // sent are selected, and with the ascending order that keeps pages from overlapping.
            if(fromPK != null){
                sql.append( " where ");
                sql.append(" B.") .append(pkField).append( " > ? ");
                paramList.add(fromPK);
            }
            sql.append( " order by ").append(" B.") .append(pkField).append( " asc ");
            String s = ArchiveUtil.wrapSQL(sql.toString(), false, false);
            AtomicInteger finalSize = new AtomicInteger();
            try (DataSet dataSet = DB.queryDataSet("PkSplitDbReader", configuration.getFromRoute(), s, paramList.toArray())) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(0);
                    fromPK = pkValue;
                    rowRecord.setPk(pkValue);
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
            }
            // A short page ends the read. A full page always triggers another query, so a result
            // of exactly two full pages ends on a third, empty query.
            if(finalSize.get() < ArchiveConstant.PAGE_SIZE){
                break;
            }
        } while (true);
    }
}

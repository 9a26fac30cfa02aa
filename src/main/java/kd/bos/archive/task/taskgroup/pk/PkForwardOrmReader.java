/*
 * Reads primary keys through ORM queries filtered by the config entity's condition, paging by key
 * in ascending order and sending each key to the writer. In sharded archive mode, startRead first
 * looks up a hint key for the task's shard index and runs every page under a sharding hint for it.
 * If no hint key is found, nothing is read. Before each page it checks the task's pending count
 * and stops once that count reaches the limit. The key cursor starts at lastPk and moves to the
 * last key of each page.
 */
package kd.bos.archive.task.taskgroup.pk;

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
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.indexpk.QueryIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 正向归档，排序的字段为主键
 * 分表时按当前分表的提示主键查询，没有提示主键就不去查询
 */
public class PkForwardOrmReader implements Reader {

    private DBConfiguration configuration;
    private Object lastPk;
    private QFilter conditionQFilter;
    /**
     * This reads the task's pending count by task id from the base route.
     */
    private static final String queryTotalSql = "select fpendingcount from t_cbs_archi_task where fid = ? ";

    public PkForwardOrmReader(DBConfiguration configuration, Object lastPk){
        this.configuration = configuration;
        this.lastPk = lastPk;
        // The parsed filter is kept as a template and copied for each page.
        this.conditionQFilter = ArchiveUtil.parse2QFilter(configuration.getConfigEntity());
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Object hintPk = null;
        // Sharded mode applies only to xdb sources, ARCHIVE tasks and a non-negative shard index.
        // The same test is repeated inside the loop, so both places must stay in step.
        if(configuration.isXdb() && configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE
                && configuration.getTaskEntity().getIndex() >= 0){
            try{
                hintPk = DB.__setupExtContextForUsingXdbTableManager(configuration.getFromRoute(), false,
                        ()-> QueryIndexPKAction._queryPk(configuration.getMainTable(), configuration.getTaskEntity().getIndex()));
            } catch (Exception e){
                // Checked exceptions from the xdb setup are rethrown unchecked, because startRead
                // declares none.
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
        // ORM filters and sorting use the property name, while the sharding hint uses the column
        // alias.
        String pkField = configuration.getRootDT().getPrimaryKey().getName();
        Object fromPk = lastPk;
        int size = 0;
        while (true){
            if(Thread.currentThread().isInterrupted()){
                return;
            }
            // 待归档数量已达到上限时退出
            long totalCount = DB.query(DBRoute.base, ArchiveUtil.wrapSQL(queryTotalSql, true, true), new Object[]{configuration.getTaskEntity().getId()}, resultSet -> {
                if(resultSet.next()){
                    return resultSet.getLong(1);
                }
                return 0L;
            });
            if(totalCount >= ArchiveConstant.EXCEED_LIMIT_SIZE){
                return;
            }
            // Copying each time keeps "pk > cursor" conditions from piling up on the shared
            // template filter.
            QFilter curQFilter = conditionQFilter.copy();
            if (fromPk != null) {
                curQFilter.and(pkField, ">", fromPk);
            }

            if(configuration.isXdb() && configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE
                    && configuration.getTaskEntity().getIndex() >= 0){
                if(hintPk != null){
                    // The hint context and the dataset are closed together at the end of each
                    // page, so the hint covers only that query.
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet(configuration.getMainTable(), new HintCondition(configuration.getRootDT().getPrimaryKey().getAlias(), FilterType.eq, hintPk));
                        DataSet dataset = ORM.create().queryDataSet("PkForwardOrmReader.startRead", configuration.getEntitynumber(), pkField, curQFilter.toArray(), pkField + " asc",
                                            ArchiveConstant.PAGE_SIZE)) {
                        for (Row row: dataset) {
                            RowRecord rowRecord = new RowRecord(1);
                            Object pkValue = row.get(pkField);
                            fromPk = pkValue;
                            size++;
                            rowRecord.setPk(pkValue);
                            rowRecord.setColumn(0, pkValue);
                            recordSender.sendToWriter(rowRecord);
                        }
                        // size counts rows in the current page. It is reset after a full page, so
                        // a page of fewer than PAGE_SIZE rows ends the read.
                        if( size < ArchiveConstant.PAGE_SIZE){
                            break;
                        }
                        size = 0;
                    }
                } else {
                    // When no hint key was found for the shard index, the shard is treated as
                    // empty.
                    return;
                }
            }else{
                try(DataSet dataset = ORM.create().queryDataSet("PkForwardOrmReader.startRead", configuration.getEntitynumber(), pkField, curQFilter.toArray(), pkField + " asc",
                                    ArchiveConstant.PAGE_SIZE)){
                    for (Row row: dataset) {
                        RowRecord rowRecord = new RowRecord(1);
                        Object pkValue = row.get(pkField);
                        fromPk = pkValue;
                        size++;
                        rowRecord.setPk(pkValue);
                        rowRecord.setColumn(0, pkValue);
                        recordSender.sendToWriter(rowRecord);
                    }
                    if( size < ArchiveConstant.PAGE_SIZE){
                        break;
                    }
                    size = 0;
                }
            }
        }
    }
}

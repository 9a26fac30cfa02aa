/*
 * Extends the base writer with database specifics: it casts the configuration to a DB
 * configuration and reads the database type from its source route. startWrite pulls records from
 * the receiver into a buffer of bufferSize rows and passes each full buffer, then any remainder,
 * to the subclass's doBatchInsert. Subclasses also get two helpers: one checks whether a primary
 * key already exists, and one deletes rows by key, splitting long key lists into pages when split
 * deletion is enabled.
 */
package kd.bos.archive.task.taskgroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.MCArchive;

public abstract class DBWriterAbst extends WriterAbst {
    protected DBType dbType;
    protected DBConfiguration configuration;

    public DBWriterAbst(BaseConfiguration configuration, IProgress progress) {
        super(configuration, progress);
        // This field hides the parent's configuration field, and both hold the same object. The
        // cast fails if the configuration passed in is not a DBConfiguration.
        this.configuration = (DBConfiguration)configuration;
        this.dbType = DB.getDBType(this.configuration.getFromRoute());
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize=bufferSize;
    }

    @Override
    public void startWrite(RecordReceiver recordReceiver) throws SQLException {
        List<RowRecord> writerBuffer = new ArrayList<>(bufferSize);
        Record record;
        // The loop stops on a null record or on interrupt. In both cases the rows already buffered
        // are still written by the block below.
        while ((record = recordReceiver.getFromReader()) != null && !Thread.currentThread().isInterrupted()){
            writerBuffer.add(((RowRecord) record));
            if (writerBuffer.size() >= bufferSize) {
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

    protected boolean existsPK(DBRoute route, String tableName, String pkField, Object pkValue){
        String sql = "select 1 from " + tableName +" where " + pkField + "=?";
        // On archive routes the query goes through ArchiveUtil.wrapSQL before it runs.
        if (MCArchive.isArchiveRoute(route.getRouteKey())){
            sql = ArchiveUtil.wrapSQL(sql, true, true);
        }
        // Returns true as soon as one matching row exists.
        return DB.query(route, sql, new Object[]{pkValue}, rs -> (rs.next()));
    }

    protected void deleteDuplicate(String tableName, String pkField, List<Object> pks){
        // Every page becomes its own DELETE statement, always run against the source route.
        List<List> splitList = deleteSplitList(pks);
        SqlBuilder delSqlBuilder = null;
        for (List range : splitList){
            delSqlBuilder = new SqlBuilder();
            delSqlBuilder.append("/*dialect*/");
            delSqlBuilder.append("/*XDB:NO_SHARDING*/");
            delSqlBuilder.append("delete from ").append(tableName);
            delSqlBuilder.append(" where ").appendIn(pkField, range);
            ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getFromRoute(), delSqlBuilder);
        }
    }

    protected List<List> deleteSplitList(List<Object> pks) {
        List<List> ranges = new ArrayList<>(10);
        int pageSize = ArchiveConstant.DELETE_SPLIT_SIZE;
        // With splitting disabled, or with no more than one page of keys, the whole list is
        // returned as a single range.
        if (!ArchiveServiceConfig.isArchiveSplitDelEnable() || pks.size() <= pageSize) {
            ranges.add(pks);
            return ranges;
        }
        int total = pks.size();
        int fromIndex = 0, toIndex = -1;
        // Example with a page size of 3 and 7 keys: the ranges are 0..2, then 3..5, then
        // 6..min(9,7)-1=6. The loop stops when toIndex reaches total-1.
        do {
            fromIndex = toIndex + 1;
            toIndex = fromIndex + pageSize;
            toIndex = Math.min(toIndex, total) - 1;
            // Each range is a subList view backed by pks, so pks must not change while the deletes
            // run.
            List<Object> range = pks.subList(fromIndex, toIndex + 1);
            ranges.add(range);
        } while (toIndex != total - 1);
        return ranges;
    }

}

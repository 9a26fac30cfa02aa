/*
 * Moves the rows of each split from the source route to the target route, or, for a data clean
 * task, deletes them from the source. runSplits walks the task's splits that sit at a given node
 * and feeds their keys batch by batch through a task group whose SplitWriter calls a BatchWork. It
 * then advances each split to the next node; DataCleanService reuses it with its own work.
 * selectRows expands root keys into TableRows for every config, children through their parents'
 * values, and deleteRows and insertRows turn these into batched SQL through a BatchSql. A split's
 * last key and needDel flag, kept in its own progress, let a broken split resume.
 */
package kd.bos.archive.task.service.db;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.google.common.collect.Lists;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.PkSplitDbReader;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;

/**
 * Per split, moves the rows of every configured table (root by its keys, children through their
 * join fields) from the source route: copied to the target route, or, for data clean, deleted.
 */
public class DataMigrateService extends TaskServiceAbst {

    private DBConfiguration configuration;

    public DataMigrateService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.DATAMIGRATE);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler DataMigrateService doArchive begin,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        // The task type decides the work. Data clean deletes at the source; sync, and any batch
        // flagged as resumed, clears the target before copying; other types only insert.
        boolean isClean = ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype();
        boolean isSync = ArchiveTaskTypeEnum.DATASYNC == taskEntity.getTasktype();
        runSplits(configuration, taskEntity, mp, getProgressType(), ArchiveTaskNodeEnum.PKINSERT, ArchiveTaskNodeEnum.DATAMIGRATE,
                (keys, resumed) -> {
                    List<TableRows> rows = selectRows(configuration, keys);
                    if (isClean) {
                        // Data clean never touches the target route.
                        deleteRows(on(configuration.getFromRoute()), rows, c -> table(configuration, c, true));
                        return;
                    }
                    BatchSql target = on(configuration.getToRoute());
                    // A resumed split may have copied part of this batch already; a sync target holds older copies.
                    if (resumed || isSync) {
                        deleteRows(target, rows, c -> table(configuration, c, false));
                    }
                    // Inserted in config order, parents before children, which is the reverse of
                    // the delete order.
                    for (TableRows t : rows) {
                        insertRows(target, table(configuration, t.config, false), t);
                    }
                });
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler DataMigrateService doArchive end,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        return false;
    }

    /**
     * Work done on one batch of root keys. resumed is the split progress's needDel flag at the
     * time of the batch.
     */
    interface BatchWork {
        void run(List<Object> keys, boolean resumed) throws SQLException;
    }

    /**
     * Runs work on the keys of every split at node from, split by split, each resumable from its
     * last key, and moves the split to node to.
     */
    static void runSplits(DBConfiguration cfg, ArchiveTaskEntity task, MainTaskProgress mp, String progressType,
                          ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to, BatchWork work) throws Exception {
        // i counts every loaded split, so the progress reads "split 3/10" even when earlier splits
        // were skipped.
        List<ArchiveSplitTaskEntity> splits = ArchiveSplitTaskRepository.get().loadSplitTaskList(task.getId());
        int i = 0;
        for (ArchiveSplitTaskEntity split : splits) {
            i++;
            // Splits not at node from are skipped. This lets a rerun of this node continue with
            // only the unfinished splits.
            if (split.getTasknode() != from) {
                continue;
            }
            mp.setProgressDesc_1(MessageFormat.format("{0} split {1}/{2}", to.getKey(), i, splits.size()));
            mp.store();
            // Each split has its own progress record tied to the main task by rootId. Its toPk is
            // the resume key handed to the reader below.
            MainTaskProgress sp = MainTaskProgress.of(split.getId(), split.getEntitynumber(), split.getProgresssign());
            sp.setSplit(true);
            sp.setRootId(task.getId());
            sp.setProgressType(progressType);
            // Stored at once, so a rerun of a split that broke off in its first batch sees needDel.
            sp.store(false);

            Communication comm = new Communication();
            TaskGroupExecutor.taskGroup(new SplitWriter(cfg, sp, work), new PkSplitDbReader(split, cfg, sp.getToPk()),
                    cfg, comm, to.getKey()).doStart();
            // A failed group is logged, published to the task log and rethrown. Later splits are
            // not run, and this split stays at node from with its stored toPk.
            if (comm.getState() == State.FAILED) {
                StringWriter sw = new StringWriter();
                comm.getThrowable().printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format("ArchiveTaskHandler {0} split doArchive stateReturnFailed,"
                        + "entitynumber:{1}, taskId:{2}, splitId:{3}, errorinfo:{4}", to.getKey(), task.getEntitynumber(),
                        task.getId(), split.getId(), sw.toString());
                ArchiveUtil.logError(error, comm.getThrowable());
                ArchiveLogPublish.get().publishLog(task.getId(), task.getId(), task.getEntitynumber(), error, progressType);
                throw ExceptionUtil.asRuntimeException(sw.toString(), comm.getThrowable());
            }
            // The resume key is cleared once the whole split has succeeded, so the stored progress
            // no longer holds this node's position.
            sp.setToPk(null);
            sp.store(false);
            // Advanced only after success. A failure before this line leaves the split at from, so
            // the next run picks it up again.
            ArchiveSplitTaskRepository.get().setNextTaskNode(split.getId(), from, to);
        }
    }

    /**
     * Hands each batch of split keys to the work and stores the last key as the split's resume key.
     */
    private static class SplitWriter extends DBWriterAbst {
        private final MainTaskProgress sp;
        private final BatchWork work;

        SplitWriter(DBConfiguration configuration, MainTaskProgress sp, BatchWork work) {
            super(configuration, sp);
            this.sp = sp;
            this.work = work;
        }

        /**
         * Called by the task group with the buffered reader records; only their keys are used.
         */
        @Override
        protected void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
            List<Object> keys = new ArrayList<>(writerBuffer.size());
            writerBuffer.forEach(r -> keys.add(r.getPk()));
            // needDel is handed over as resumed, so the first batch after a resume clears earlier
            // copies before inserting.
            work.run(keys, sp.isNeedDel());
            // Only the first batch after a resume can meet rows of an interrupted run.
            sp.setNeedDel(false);
            // Expects a non-empty buffer: the first and last key give the range, e.g. "100 - 599,
            // size:500".
            sp.setProgressDesc_2(MessageFormat.format("{0} - {1}, size:{2}", keys.get(0), keys.get(keys.size() - 1), keys.size()));
            // The last key is stored only after the work returned. A failing batch propagates
            // before this point, leaving the previous key, so the batch is read again on resume.
            sp.setToPk(keys.get(keys.size() - 1));
            sp.store(false);
        }
    }

    /**
     * One table's share of a batch: the IN field, its values and the source rows they select.
     */
    public static final class TableRows {
        public final ArchiveConfig config;
        /**
         * Column used in the IN condition: the primary key for the root, the join field for a
         * child.
         */
        public final String field;
        /**
         * The batch keys for the root, or the distinct parent-field values for a child.
         */
        public final List<Object> values;
        /**
         * Column labels of the last query. Null until a query has run, which never happens when
         * values is empty.
         */
        public String[] columns;
        /**
         * All selected rows across every IN chunk, in query order.
         */
        public final List<Object[]> rows = new ArrayList<>();

        TableRows(ArchiveConfig config, String field, List<Object> values) {
            this.config = config;
            this.field = field;
            this.values = values;
        }

        /**
         * Collects the distinct non-null values of a column, matching the name case-insensitively
         * and keeping first-seen order. Rows (1,A), (2,A), (3,null) on the second column give [A];
         * with no columns set the result is empty.
         */
        List<Object> columnValues(String column) {
            Set<Object> ret = new LinkedHashSet<>();
            for (int i = 0; columns != null && i < columns.length; i++) {
                if (columns[i].equalsIgnoreCase(column)) {
                    for (Object[] row : rows) {
                        if (row[i] != null) {
                            ret.add(row[i]);
                        }
                    }
                }
            }
            return new ArrayList<>(ret);
        }
    }

    /**
     * Source or target table of a config: business tables are physical, archive tables logic.
     */
    static String table(DBConfiguration cfg, ArchiveConfig config, boolean source) {
        // archiveSide is true when source equals "task is unarchive". Archive reads business
        // tables and writes logic tables; unarchive does the reverse. For archive with
        // source=true, true==false is false, so the physical table is used.
        boolean archiveSide = source == (ArchiveTaskTypeEnum.UNARCHIVE == cfg.getTaskEntity().getTasktype());
        return archiveSide ? config.getLogicTable() : config.getTable();
    }

    /**
     * Reads the source rows of every config for the given root keys, parents before children.
     */
    static List<TableRows> selectRows(DBConfiguration cfg, List<Object> keys) {
        return selectRows(cfg.getFromRoute(), cfg.getConfigs(), config -> table(cfg, config, true), keys);
    }

    /**
     * The same, for configs read from the given source tables on route from.
     */
    public static List<TableRows> selectRows(DBRoute from, List<ArchiveConfig> configs, Function<ArchiveConfig, String> source, List<Object> keys) {
        List<TableRows> ret = new ArrayList<>(configs.size());
        for (ArchiveConfig config : configs) {
            // Starts as a root selection by the config's primary key with the batch keys.
            TableRows t = new TableRows(config, config.getPrimaryKey(), keys);
            if (config instanceof ChildrenArchiveConfig) {
                ChildrenArchiveConfig child = (ChildrenArchiveConfig) config;
                // A child takes its IN values from its parent's field in the parent's already
                // selected rows. If no earlier entry holds its parent, the child is still selected
                // by its own primary key with the root keys.
                for (TableRows parentRows : ret) {
                    if (parentRows.config == child.getParent()) {
                        t = new TableRows(config, child.getJoinField(), parentRows.columnValues(child.getParentField()));
                    }
                }
            }
            final TableRows rows = t;
            // Values are queried in chunks of DELETE_SPLIT_SIZE. An empty value list runs no
            // query, leaving columns null and rows empty.
            for (List<Object> range : Lists.partition(rows.values, ArchiveConstant.DELETE_SPLIT_SIZE)) {
                String sql = "select * from " + source.apply(config) + " where " + rows.field + in(range.size());
                DB.query(from, ArchiveUtil.wrapSQL(sql, false, true), range.toArray(), rs -> {
                    ResultSetMetaData md = rs.getMetaData();
                    // Labels are reset for each chunk; all chunks read the same table, so they
                    // come out the same.
                    rows.columns = new String[md.getColumnCount()];
                    for (int i = 0; i < rows.columns.length; i++) {
                        rows.columns[i] = md.getColumnLabel(i + 1);
                    }
                    while (rs.next()) {
                        Object[] row = new Object[rows.columns.length];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.rows.add(row);
                    }
                    return null;
                });
            }
            ret.add(rows);
        }
        return ret;
    }

    /**
     * Runs one statement per parameter row: on a route, or on the sync destination's connection.
     */
    public interface BatchSql {
        void execute(String sql, List<Object[]> params) throws SQLException;
    }

    /**
     * Each params entry becomes one execution of sql on the route.
     */
    static BatchSql on(DBRoute route) {
        return (sql, params) -> DB.executeBatch(route, ArchiveUtil.wrapSQL(sql, false, true), params);
    }

    /**
     * Deletes the batch's rows from the given tables, children first.
     */
    public static void deleteRows(BatchSql exec, List<TableRows> rows, Function<ArchiveConfig, String> table) throws SQLException {
        // Reverse order deletes children before parents. Each table's IN values are those
        // collected by selectRows, so a child is deleted by its parent's field values.
        for (int i = rows.size() - 1; i >= 0; i--) {
            TableRows t = rows.get(i);
            for (List<Object> range : Lists.partition(t.values, ArchiveConstant.DELETE_SPLIT_SIZE)) {
                // One parameter row per chunk: a single delete with up to DELETE_SPLIT_SIZE
                // placeholders.
                exec.execute("delete from " + table.apply(t.config) + " where " + t.field + in(range.size()),
                        Collections.singletonList(range.toArray()));
            }
        }
    }

    /**
     * Inserts all selected rows of one table as one batch, with the source column labels as target
     * column names. Nothing runs when no rows were selected, which also covers columns being null.
     */
    public static void insertRows(BatchSql exec, String table, TableRows t) throws SQLException {
        if (!t.rows.isEmpty()) {
            exec.execute("insert into " + table + " (" + String.join(",", t.columns) + ") values (?"
                    + ",?".repeat(t.columns.length - 1) + ")", t.rows);
        }
    }

    /**
     * Placeholder list for size values: size 3 gives " in (?,?,?)". Callers pass partition sizes,
     * which are at least 1.
     */
    private static String in(int size) {
        return " in (?" + ",?".repeat(size - 1) + ")";
    }
}

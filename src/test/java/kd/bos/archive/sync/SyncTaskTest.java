/*
 * Runs ARCHIVESYNC tasks for d_bill from the in-memory H2 source d_src to a destination given by
 * the archive.sync.destination property. The first test checks that only bills matching the rule
 * (billno like A%) and their entries are copied, that the source is left unchanged, and that a
 * rerun brings changed rows across. The second checks that a missing or wrong rule or destination
 * fails the task at TASKSTART. Both databases are read back through plain JDBC and turned into row
 * strings for comparison.
 */
package kd.bos.archive.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogConsumer;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.TaskContainer;
import kd.bos.archive.task.config.ConfigurationFactory;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;

class SyncTaskTest {
    static {
        // Set in a static block so the page size of 1 is in place before the archive classes read
        // it.
        System.setProperty("archive.cross.insert.pagesize", "1");
    }

    private static final DBRoute SRC = DBRoute.of("d_src");
    /**
     * SRC_URL names the same H2 database as the SRC route. DB_CLOSE_DELAY=-1 keeps the in-memory
     * data alive between connections.
     */
    private static final String SRC_URL = "jdbc:h2:mem:d_src;DB_CLOSE_DELAY=-1";
    private static final String DEST_URL = "jdbc:h2:mem:d_dest;DB_CLOSE_DELAY=-1";
    /**
     * Both queries order by key, so the row strings compare deterministically.
     */
    private static final String BILLS = "select fid, fbillno from t_d_bill order by fid";
    private static final String ENTRIES = "select fentryid, fid, fqty from t_d_entry order by fentryid";

    @BeforeAll
    static void init() {
        // Subscribed once, before any task runs, so that task logs are consumed.
        ArchiveLogConsumer.subscribe();
        DB.execute(SRC, "create table t_d_bill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(50))");
        DB.execute(SRC, "create table t_d_entry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT, fqty INT)");
        // Bills 1 and 2 get numbers A1 and A2, and bill 3 gets B3. Each bill i gets entries i*10
        // (qty 1) and i*10+1 (qty 2).
        for (long i = 1; i <= 3; i++) {
            DB.execute(SRC, "insert into t_d_bill values (?,?)", new Object[]{i, (i < 3 ? "A" : "B") + i});
            DB.execute(SRC, "insert into t_d_entry values (?,?,?)", new Object[]{i * 10, i, 1});
            DB.execute(SRC, "insert into t_d_entry values (?,?,?)", new Object[]{i * 10 + 1, i, 2});
        }
    }

    @Test
    void syncCopiesMatchingBillsAndEntriesAndRerunTakesChanges() throws Exception {
        destination(DEST_URL);
        // A snapshot taken before the sync, to show afterwards that the source is unchanged.
        String source = rows(SRC_URL, BILLS) + rows(SRC_URL, ENTRIES);
        ArchiveTaskEntity task = run(rule("2"));
        assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
        // Only bills 1 and 2 match A%, so 2 bills are counted, and bill 3 with entries 30 and 31
        // stays out of the destination.
        assertEquals(2, task.getTotalcount());
        assertEquals("[1, A1][2, A2]", rows(DEST_URL, BILLS));
        assertEquals("[10, 1, 1][11, 1, 2][20, 2, 1][21, 2, 2]", rows(DEST_URL, ENTRIES));
        assertEquals(source, rows(SRC_URL, BILLS) + rows(SRC_URL, ENTRIES));

        // Entry 11 changes from qty 2 to 5; the rerun must update it in place without duplicating
        // rows.
        DB.execute(SRC, "update t_d_entry set fqty = ? where fentryid = ?", new Object[]{5, 11L});
        assertEquals(ArchiveTaskStatusEnum.SUCCESS, run(rule("2")).getTaskstatus());
        assertEquals("[1, A1][2, A2]", rows(DEST_URL, BILLS));
        assertEquals("[10, 1, 1][11, 1, 5][20, 2, 1][21, 2, 2]", rows(DEST_URL, ENTRIES));
    }

    /** No rule, a rule that is not SYNC, no destination or an unreachable one: failed at TASKSTART. */
    @Test
    void verifyFailsTaskBeforeAnyNode() throws Exception {
        // The cases are: config -1 (no row), moving type "0" (not SYNC), no destination property,
        // and a TCP URL on port 1 that cannot be reached.
        Object[][] cases = {{-1L, DEST_URL}, {rule("0"), DEST_URL}, {rule("2"), null}, {rule("2"), "jdbc:h2:tcp://127.0.0.1:1/d_x"}};
        for (Object[] c : cases) {
            destination((String) c[1]);
            ArchiveTaskEntity task = run((Long) c[0]);
            assertEquals(ArchiveTaskStatusEnum.FAILED, task.getTaskstatus());
            assertEquals(ArchiveTaskNodeEnum.TASKSTART, task.getTasknode());
            // Each failing case must leave exactly one "DestinationVerify failed" log row for its
            // task.
            assertEquals(1, (int) DB.query(DBRoute.base, "select count(*) from t_cbs_archi_log where ftaskid = ? and foperationlog like ?",
                    new Object[]{task.getId(), "%DestinationVerify failed%"}, rs -> { rs.next(); return rs.getInt(1); }));
        }
        // With eslog enabled, a sync task for e_log gets a WriterConfiguration. The property is
        // left set afterwards.
        System.setProperty("archive.eslog.enable", "true");
        ArchiveTaskEntity log = new ArchiveTaskEntity();
        log.setEntitynumber("e_log");
        log.setTasktype(ArchiveTaskTypeEnum.ARCHIVESYNC);
        assertInstanceOf(WriterConfiguration.class, ConfigurationFactory.createConfig(log));
    }

    private static void destination(String url) {
        if (url == null) {
            System.clearProperty("archive.sync.destination");
        } else {
            // Builds the destination JSON with the given jdbcUrl and an empty username; a null URL
            // removes the property instead.
            System.setProperty("archive.sync.destination", "{\"jdbcUrl\":\"" + url + "\",\"username\":\"\"}");
        }
    }

    /**
     * Each row becomes a List toString, such as "[1, A1]", and the rows are concatenated in query
     * order.
     */
    private static String rows(String url, String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = DriverManager.getConnection(url); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                sb.append(row);
            }
        }
        return sb.toString();
    }

    /**
     * Inserts a config row with the filter billno like A% and the given moving type, and returns
     * its generated id, which run() uses as the task's config.
     */
    private static long rule(String movingType) {
        long id = ID.genLongId();
        DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid,fnumber,fentitynumber,fcondition,ffiltertype,fmovingtype)"
                + " values(?,?,?,?,?,?)", new Object[]{id, "d_bill", "d_bill",
                "{\"bill\":{\"rows\":[{\"property\":\"billno\",\"cp\":\"like\",\"value\":\"A%\"}]}}", "bill", movingType});
        return id;
    }

    private static ArchiveTaskEntity run(long configId) {
        ArchiveTaskEntity task = new ArchiveTaskEntity();
        task.setEntitynumber("d_bill");
        task.setTasktype(ArchiveTaskTypeEnum.ARCHIVESYNC);
        task.setConfigid(configId);
        long id = ArchiveTaskRepository.get().insertTask(task);
        // The task row is loaded right after start(), so the assertions count on start() having
        // driven the task to its final state.
        new TaskContainer(ArchiveService.get(), task, DLock.create("d_bill"), RequestContext.get()).start();
        return ArchiveTaskRepository.get().loadTask(id);
    }
}

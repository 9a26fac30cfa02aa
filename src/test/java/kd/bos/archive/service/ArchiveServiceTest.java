/*
 * Runs the archive service for the account "disp": the scheduler retrying a failing task, enabling
 * archive per account, handing over a stopped task, firing schedules and working out the next fire
 * time, and dropping old backup tables. The static block sets system properties before any field
 * or archive class reads them. Tasks are added through the task repository, and results are read
 * back by SQL counts on the base route.
 */
package kd.bos.archive.service;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import kd.bos.archive.api.ArchiveRepeatModeEnum;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.factory.ArchiveApiFactory;
import kd.bos.archive.clean.ArchiveCleanService;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.config.ArchiveParameters;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.schedule.ScheduleServiceStarter;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;

class ArchiveServiceTest {
    static {
        // Enables archive for account disp and uses short scan and moving intervals so the polling
        // test finishes quickly. Only f_disp_fail is listed as a moving item for disp.
        System.setProperty("archive.enable.accountids", "disp");
        System.setProperty("archive.scanInterval", "200");
        System.setProperty("archive.moving.interval", "100");
        System.setProperty("archive.moving.items", "disp=f_disp_fail");
        System.setProperty("mc.archive.routes", "disp_arc");
    }

    private static final DBRoute BIZ = DBRoute.of("disp");
    /**
     * Bill filter condition: billdate before 2020-01-01.
     */
    private static final String OLD = "{\"rows\":[{\"property\":\"billdate\",\"cp\":\"<\",\"value\":\"2020-01-01\"}]}";
    private final ArchiveTaskRepository tasks = ArchiveTaskRepository.get();

    @Test
    void failedTaskIsRetriedUpToTheLimitAndSkippedEntityStays() throws Exception {
        // Overrides private static fields by reflection. They are not restored, so later tests in
        // the same JVM see 300 as well.
        setConfig("taskRetryDelayTime", 300L);
        setConfig("taskRetryTimeInterval", 300L);
        long failId = insertTask("f_disp_fail", ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskNodeEnum.TASKSTART);
        long skipId = insertTask("f_disp_skip", ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskNodeEnum.TASKSTART);
        ScheduleServiceStarter starter = new ScheduleServiceStarter();
        starter.start();
        try {
            // With a retry limit of N, this waits up to 30 s for N+1 RETRY log rows.
            waitFor(() -> logs(failId, "RETRY") == ArchiveServiceConfig.getTaskRetryUpLimitTimes() + 1, 30);
            // The extra second gives any run beyond the limit time to appear in the counts.
            Thread.sleep(1000);
        } finally {
            // Stopping in finally ends the scheduler threads even when the wait times out.
            starter.stop();
        }
        // first run plus one run per retry, then it stays failed
        assertEquals(ArchiveServiceConfig.getTaskRetryUpLimitTimes() + 1, logs(failId, "MOVINGHANDLER"));
        assertEquals(ArchiveTaskStatusEnum.FAILED, tasks.loadTask(failId).getTaskstatus());
        // f_disp_skip is not among the moving items, so it is never run and stays UNEXECUTED.
        assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, tasks.loadTask(skipId).getTaskstatus());
    }

    @Test
    void onlyAnEnabledAccountIsEnabledForArchive() {
        // disp_off is not listed in archive.enable.accountids, so it starts disabled.
        RequestContext.set(RequestContext.create("disp_off"));
        try {
            assertFalse(AccountEnable.isAccountEnable());
            // The change callback takes effect at once for the current context.
            ArchiveParameters.onAccountArchiveEnableChanged("disp_off", true);
            assertTrue(AccountEnable.isAccountEnable());
        } finally {
            // Resetting in finally keeps disp_off disabled and the context empty for other tests.
            ArchiveParameters.onAccountArchiveEnableChanged("disp_off", false);
            RequestContext.set(null);
        }
    }

    @Test
    void handOverRelaysATaskStoppedMidwayAndReleasesTheLock() {
        // Sets up a task that was stopped while EXECUTING at the cascade barrier.
        long id = insertTask("f_disp_skip", ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskNodeEnum.CASCADEBARRIER);
        DLock lock = DLock.create("disp-relay");
        // The test holds the lock first, so the hand-over has a lock to release.
        assertTrue(lock.tryLock());
        ArchiveService.get().onHandOver(tasks.loadTask(id), lock, RequestContext.get(), true);
        assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, tasks.loadTask(id).getTaskstatus());
        // A new lock with the same name can be taken only because onHandOver released the held
        // one.
        assertTrue(DLock.create("disp-relay").tryLock());
    }

    @Test
    void scheduleNoneFiresOnceAndRepeatStopsAtEndTime() {
        ArchiveDatabase db = ArchiveApiFactory.getArchiveDatabaseApi().add("arc2", "disp_arc");
        ArchiveRule rule = ArchiveApiFactory.getArchiveRuleApi().addByBill("f_disp_sched", db, OLD);
        // "once" started 60 s ago with no repeat. "rep" started 90 s ago, repeats every minute and
        // ends 20 s from now.
        long once = ArchiveApiFactory.getArchiveScheduleApi().add("once", plan(-60, null, ArchiveRepeatModeEnum.NONE, 0), List.of(rule)).getId();
        long rep = ArchiveApiFactory.getArchiveScheduleApi().add("rep", plan(-90, 20, ArchiveRepeatModeEnum.ByMinutes, 1), List.of()).getId();
        // The second call proves that neither schedule fires again.
        ArchiveScheduleTrigger.fireDueSchedules();
        ArchiveScheduleTrigger.fireDueSchedules();
        assertEquals(1L, count(DBRoute.base, "select count(*) from t_cbs_archi_schedulercd where fscheduleid = " + once));
        assertEquals(1L, count(DBRoute.base, "select count(*) from t_cbs_archi_schedulercd where fscheduleid = " + rep));
        // the next minute step lies past the end time, so neither fires again
        assertEquals(2L, count(DBRoute.base, "select count(*) from t_cbs_archi_schedule where fnextfiretime is null and fid in (" + once + "," + rep + ")"));
    }

    @Test
    void nextFireTimeStepsByMode() {
        // 31 January is chosen so that the month step must clamp: 2024 is a leap year, so it lands
        // on 29 February.
        Date t = ts("2024-01-31T10:00");
        // The arguments are the base time, the end (none), the mode, the period and the current
        // time; here base and now are equal.
        assertEquals(ts("2024-01-31T10:05"), ArchiveScheduleTrigger.nextFireTime(t, null, ArchiveRepeatModeEnum.ByMinutes, 5, t));
        assertEquals(ts("2024-01-31T12:00"), ArchiveScheduleTrigger.nextFireTime(t, null, ArchiveRepeatModeEnum.ByHours, 2, t));
        assertEquals(ts("2024-02-01T10:00"), ArchiveScheduleTrigger.nextFireTime(t, null, ArchiveRepeatModeEnum.ByDays, 1, t));
        assertEquals(ts("2024-02-07T10:00"), ArchiveScheduleTrigger.nextFireTime(t, null, ArchiveRepeatModeEnum.ByWeeks, 1, t));
        assertEquals(ts("2024-02-29T10:00"), ArchiveScheduleTrigger.nextFireTime(t, null, ArchiveRepeatModeEnum.ByMonths, 1, t));
        assertEquals(ts("2025-01-31T10:00"), ArchiveScheduleTrigger.nextFireTime(t, null, ArchiveRepeatModeEnum.ByYears, 1, t));
        // a late scan skips the missed times
        assertEquals(ts("2024-01-31T10:15"), ArchiveScheduleTrigger.nextFireTime(t, null, ArchiveRepeatModeEnum.ByMinutes, 5, ts("2024-01-31T10:12")));
    }

    @Test
    void cleanDropsBackupsOlderThanRemainDays() {
        DB.execute(BIZ, "create table if not exists t_disp_bill(fid bigint primary key, fbillno varchar(50), fbilldate timestamp)");
        // The amap table links a task to its source table and its backup table (fmap_name), with
        // clean status '0'.
        DB.execute(BIZ, "create table if not exists t_disp_bill_amap(fid bigint primary key, ftaskid bigint, ftable_name varchar(100), fmap_name varchar(100), fcleanstatus varchar(1))");
        // Task 0 is dated getTbbackRemain()+1 days ago and task 1 only 1 day ago, so only task 0
        // is past the remain period.
        long[] taskIds = {ID.genLongId(), ID.genLongId()};
        for (int i = 0; i < 2; i++) {
            // Unlike the tables above, these have no "if not exists", so they must not exist yet
            // in the disp database.
            DB.execute(BIZ, "create table t_disp_bak" + i + "(fid bigint)");
            DB.execute(BIZ, "insert into t_disp_bill_amap values (?,?,'t_disp_bill',?,'0')", new Object[]{ID.genLongId(), taskIds[i], "t_disp_bak" + i});
            DB.execute(DBRoute.base, "insert into t_cbs_archi_cross_info(fid,ftaskid,fentitynumber,ftasktype,fdatabase_type,fcleanstatus,fcreatetime)"
                + " values (?,?,'f_disp_bill','ARCHIVE','db','0',?)", new Object[]{ID.genLongId(), taskIds[i],
                Timestamp.valueOf(LocalDateTime.now().minusDays(i == 0 ? ArchiveServiceConfig.getTbbackRemain() + 1 : 1))});
        }
        ArchiveCleanService.clean();
        assertFalse(DB.exitsTable(BIZ, "t_disp_bak0"));
        assertTrue(DB.exitsTable(BIZ, "t_disp_bak1"));
        // The count helper returns the first column of the first row, so here it reads
        // fcleanstatus itself: 2 for the cleaned task and 0 for the kept one.
        assertEquals(2L, count(DBRoute.base, "select fcleanstatus from t_cbs_archi_cross_info where ftaskid = " + taskIds[0]));
        assertEquals(0L, count(DBRoute.base, "select fcleanstatus from t_cbs_archi_cross_info where ftaskid = " + taskIds[1]));
    }

    private long insertTask(String entity, ArchiveTaskStatusEnum status, ArchiveTaskNodeEnum node) {
        ArchiveTaskEntity t = new ArchiveTaskEntity();
        t.setEntitynumber(entity);
        t.setTasktype(ArchiveTaskTypeEnum.ARCHIVE);
        t.setTaskstatus(status);
        t.setTasknode(node);
        return tasks.insertTask(t);
    }

    /**
     * The start and end are offsets in seconds from now; a null end means the schedule never ends.
     */
    private static ArchivePlan plan(int startSec, Integer endSec, ArchiveRepeatModeEnum mode, int period) {
        long now = System.currentTimeMillis();
        return new ArchivePlan(new Date(now + startSec * 1000L), endSec == null ? null : new Date(now + endSec * 1000L), mode, period);
    }

    private static ArchiveTaskStatusEnum status(String entity) {
        return DB.query(DBRoute.base, "select ftaskstatus from t_cbs_archi_task where fentitynumber = ?", new Object[]{entity},
            rs -> rs.next() ? ArchiveTaskStatusEnum.from(rs.getString(1)) : null);
    }

    private static long logs(long taskId, String type) {
        return count(DBRoute.base, "select count(*) from t_cbs_archi_log where ftaskid = " + taskId + " and fprogresstype = '" + type + "'");
    }

    /**
     * Returns the first column of the first row as a long, or -1 when there are no rows.
     */
    private static long count(DBRoute route, String sql) {
        return DB.query(route, sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    private static Date ts(String s) {
        return Timestamp.valueOf(LocalDateTime.parse(s));
    }

    private static void setConfig(String name, Object value) throws Exception {
        Field f = ArchiveServiceConfig.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Polls every 100 ms and fails with "timed out" once the deadline has passed; an interrupt
     * becomes an IllegalStateException.
     */
    private static void waitFor(BooleanSupplier cond, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

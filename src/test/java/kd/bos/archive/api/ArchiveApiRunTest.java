/*
 * Runs one schedule end to end. A bill rule with two basedata entries, a disabled rule and a
 * custom rule with an unknown plugin share a schedule that starts a second ago and does not
 * repeat. The schedule service is started, and the test polls until all four task results settle.
 * It then checks the failed custom task, the moved bill and basedata rows, and that a reverse call
 * brings the archived bills back. Finally it checks that no mover thread outlives the stopped
 * service.
 */
package kd.bos.archive.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.archive.api.dto.ArchiveBasedata;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.dto.ArchiveSchedule;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.api.factory.ArchiveApiFactory;
import kd.bos.archive.api.service.ArchiveRuleApi;
import kd.bos.archive.schedule.ScheduleServiceStarter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class ArchiveApiRunTest {

    private static final DBRoute BIZ = DBRoute.of("g_biz");
    private static final DBRoute ARCH = DBRoute.of("g_arch");

    @Test
    void aRuleMadeThroughTheApiRunsBesideACustomRuleWithNoEntityAndItsBillsComeBack() throws Exception {
        System.setProperty("archive.enable", "true");
        System.setProperty("archive.enable.accountids", "g_acct");
        System.setProperty("archive.scanInterval", "200");
        System.setProperty("mc.archive.routes", "g_arch");
        DB.execute(BIZ, "create table t_g_bill(fid BIGINT primary key, fbillno VARCHAR(50), fbilldate TIMESTAMP)");
        // Bills 1 and 2 fall before the rule's 2024-01-01 cutoff and are archived; bill 3 stays.
        DB.execute(BIZ, "insert into t_g_bill values(1,'A1',DATE '2023-05-01'),(2,'A2',DATE '2023-06-01'),(3,'A3',DATE '2025-01-01')");
        for (String bd : List.of("t_g_bd1", "t_g_bd2")) {
            DB.execute(BIZ, "create table " + bd + "(fid BIGINT primary key, fnumber VARCHAR(50), fmodifytime TIMESTAMP)");
            // Each basedata table holds one row that is expected to move: one entry has no time
            // attribute, and the other uses modifytime.
            DB.execute(BIZ, "insert into " + bd + " values(10,'B',DATE '2023-01-01')");
        }

        ArchiveRuleApi ruleApi = ArchiveApiFactory.getArchiveRuleApi();
        ArchiveDatabase db = ArchiveApiFactory.getArchiveDatabaseApi().add("G archive", "g_arch");
        ArchiveRule rule = ruleApi.addByBill("g_bill", db, "{\"rows\":[{\"property\":\"billdate\",\"cp\":\"<\",\"value\":\"2024-01-01\"}]}");
        ruleApi.addBasedata(rule.getId(), new ArchiveBasedata("g_bd1", null));
        ruleApi.addBasedata(rule.getId(), new ArchiveBasedata("g_bd2", "modifytime"));
        // Put into the schedule but disabled, so it is expected to yield no task of its own.
        ArchiveRule disabled = ruleApi.addByBill("g_bill_off", db, "{}");
        ruleApi.disable(disabled.getId());
        ArchiveRule custom = ruleApi.addByCustom("G custom", db, "g.NoSuchPlugin");
        // A start time in the past with repeat mode NONE makes the schedule run once, right away.
        ArchiveSchedule schedule = ArchiveApiFactory.getArchiveScheduleApi().add("G once",
                new ArchivePlan(new Date(System.currentTimeMillis() - 1000), null, ArchiveRepeatModeEnum.NONE, 0), List.of(custom, rule, disabled));

        ScheduleServiceStarter starter = new ScheduleServiceStarter();
        starter.start();
        try {
            // the custom rule's task, which has no entity, fails alone and keeps no other task from running
            await(() -> results(schedule).size() == 4 && results(schedule).stream().allMatch(r -> List.of("FAILED", "SUCCESS").contains(r.getResult())));
            List<TaskResultInfo> results = results(schedule);
            // The failure comes first; the three successes are the bill and its two basedata
            // entities.
            assertEquals(List.of("FAILED", "SUCCESS", "SUCCESS", "SUCCESS"), results.stream().map(TaskResultInfo::getResult).collect(Collectors.toList()));
            // remove(0) takes the failed task off the list, so index 0 below is the bill task. The
            // failed task must still have written log rows.
            assertTrue(DB.query(DBRoute.base, "select count(*) from t_cbs_archi_log where ftaskid = ?",
                    new Object[]{results.remove(0).getTaskId()}, rs -> rs.next() ? rs.getLong(1) : 0L) > 0);
            assertEquals(List.of("g_bill", "g_bd1", "g_bd2"), results.stream().map(TaskResultInfo::getEntityName).collect(Collectors.toList()));
            // Two bills matched the condition, and the result carries the route of the rule's
            // database.
            assertEquals(2, results.get(0).getCount());
            assertEquals("g_arch", results.get(0).getArchiveRoute());
            assertEquals(List.of(3L), ids(BIZ));
            assertEquals(List.of(1L, 2L), ids(ARCH));
            assertEquals(1, count(ARCH, "t_g_bd1"));
            assertEquals(1, count(ARCH, "t_g_bd2"));
            assertTrue(DB.query(DBRoute.base, "select count(*) from t_cbs_archi_log where ftaskid = ?",
                    new Object[]{results.get(0).getTaskId()}, rs -> rs.next() ? rs.getLong(1) : 0L) > 0);

            // reverse returns the number of bills accepted for restore; the restore itself is
            // awaited by polling.
            assertEquals(2, ArchiveApiFactory.getArchiveResultApi().reverse("g_bill", null, List.of(1L, 2L)));
            await(() -> ids(BIZ).size() == 3);
            assertEquals(List.of(1L, 2L, 3L), ids(BIZ));
            // Restoring also removes the bills from the archive database.
            await(() -> ids(ARCH).isEmpty());
        } finally {
            starter.stop();
        }
        // After stop, no thread whose name starts with the mover prefix may remain.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("ARCHIVE-Mover")));
    }

    private static List<TaskResultInfo> results(ArchiveSchedule schedule) {
        // Results of the first and only schedule asked for.
        return ArchiveApiFactory.getArchiveResultApi().findScheduleResultInfo(List.of(schedule.getId())).get(0).getTaskResultInfoList();
    }

    private static List<Long> ids(DBRoute route) {
        return DB.query(route, "select fid from t_g_bill order by fid", new Object[0], rs -> {
            List<Long> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
    }

    private static long count(DBRoute route, String table) {
        return DB.query(route, "select count(*) from " + table, new Object[0], rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 200 ms for up to 120 seconds and fails the test on timeout.
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }
}

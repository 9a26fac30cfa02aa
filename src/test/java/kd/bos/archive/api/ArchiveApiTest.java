/*
 * Tests the archive management APIs against the base database: archive databases and the MC
 * database listing, rules with their basedata entries, schedules with retry of failed tasks,
 * result reporting with counts, and route sync. Each test works on its own entity names. Each
 * reads its data back through the API or through the repositories the archive task uses, so it
 * checks both what the API stores and what a running task would see.
 */
package kd.bos.archive.api;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.api.dto.ArchiveBasedata;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.dto.ArchiveSchedule;
import kd.bos.archive.api.dto.McDatabase;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.api.factory.ArchiveApiFactory;
import kd.bos.archive.api.service.ArchiveDatabaseApi;
import kd.bos.archive.api.service.ArchiveRuleApi;
import kd.bos.archive.api.service.ArchiveScheduleApi;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

class ArchiveApiTest {

    private final ArchiveDatabaseApi dbApi = ArchiveApiFactory.getArchiveDatabaseApi();
    private final ArchiveRuleApi ruleApi = ArchiveApiFactory.getArchiveRuleApi();
    private final ArchiveScheduleApi scheduleApi = ArchiveApiFactory.getArchiveScheduleApi();
    /**
     * Used to insert tasks directly and to read their status, without running a schedule.
     */
    private final ArchiveTaskRepository tasks = ArchiveTaskRepository.get();

    @Test
    void databaseAndMcApi() {
        // Three MC routes are configured; the API lists only those not yet bound to an archive
        // database, plus the one passed as key.
        System.setProperty("mc.archive.routes", "g_mc1,g_mc2,g_mc3");
        ArchiveDatabase db = dbApi.add("Archive 1", "g_mc1", "first");
        dbApi.add("Archive 2", "g_mc2");
        assertEquals("g_mc1", dbApi.find(db.getId()).getDbKey());
        assertEquals("first", dbApi.find(db.getId()).getDesc());
        dbApi.updateName(db.getId(), "Renamed");
        assertEquals("Renamed", dbApi.findAll().stream().filter(d -> d.getId() == db.getId()).findFirst().get().getName());
        // With g_mc1 and g_mc2 taken, only g_mc3 is free; passing g_mc1 adds it back, as when that
        // database itself is edited.
        assertEquals(List.of("g_mc3"), mcKeys(null));
        assertEquals(List.of("g_mc1", "g_mc3"), mcKeys("g_mc1"));

        dbApi.delete(db.getId());
        assertNull(dbApi.find(db.getId()));
        // Deleting the database frees g_mc1 again.
        assertEquals(List.of("g_mc1", "g_mc3"), mcKeys(null));
    }

    private static List<String> mcKeys(String key) {
        return ArchiveApiFactory.getMCServiceApi().findDatabase(key).stream().map(McDatabase::getDatabaseKey).collect(Collectors.toList());
    }

    @Test
    void ruleApiStoresARunnableRule() {
        ArchiveDatabase db = dbApi.add("Archive", "g_r1");
        ArchiveDatabase other = dbApi.add("Other", "g_r2");
        String cond = "{\"rows\":[{\"property\":\"billdate\",\"cp\":\"<\",\"value\":\"2024-01-01\"}]}";
        // a custom rule may bear the bill's name; it is no rule of that entity
        ruleApi.addByCustom("g_rbill", null, "plugin");
        // The bill rule is added after a custom rule of the same name, so the loads below must
        // pick the bill rule.
        ArchiveRule rule = ruleApi.addByBill("g_rbill", db, cond);
        ArchiveRule found = ruleApi.find(rule.getId());
        assertEquals(ArchiveConfigFilterTypeEnum.BILL, found.getFilterType());
        assertEquals(cond, found.getFilterCondDesc());
        assertEquals(db.getId(), found.getArchiveDatabase().getId());
        assertTrue(found.isEnable());
        // what the archive task reads: the rule by entity number, its route and its bill condition
        assertEquals("g_r1", ArchiveConfigRepository.get().loadConfig("g_rbill").getArchiveRoute());
        assertEquals(cond, ArchiveUtil.getCondition(ArchiveConfigRepository.get().loadConfig("g_rbill")));

        // Updating by bill replaces both the database and the condition.
        ruleApi.updateByBill(rule.getId(), other, "{}");
        assertEquals("{}", ruleApi.find(rule.getId()).getFilterCondDesc());
        assertEquals("g_r2", ruleApi.find(rule.getId()).getArchiveDatabase().getDbKey());
        // the custom update does not touch a bill rule
        ruleApi.updateByCustom(rule.getId(), "plugin");
        assertEquals("{}", ruleApi.find(rule.getId()).getFilterCondDesc());
        // Disabling and enabling must leave this database in place, as the last check shows.
        ruleApi.updateArchiveDatabase(rule.getId(), db);
        ruleApi.disable(rule.getId());
        assertFalse(ruleApi.find(rule.getId()).isEnable());
        ruleApi.enable(rule.getId());
        assertEquals("g_r1", ruleApi.find(rule.getId()).getArchiveDatabase().getDbKey());

        ArchiveRule custom = ruleApi.addByCustom("g_custom", null, "plugin");
        assertEquals(ArchiveConfigFilterTypeEnum.CUSTOM, ruleApi.find(custom.getId()).getFilterType());
        // A custom rule added with a null database keeps none.
        assertNull(ruleApi.find(custom.getId()).getArchiveDatabase());
        assertTrue(ruleApi.findAll().stream().map(ArchiveRule::getId).collect(Collectors.toList()).containsAll(List.of(rule.getId(), custom.getId())));

        // basedata entries are one per number
        ruleApi.addBasedata(rule.getId(), new ArchiveBasedata("g_bd1", "modifytime"));
        ruleApi.addBasedata(rule.getId(), new ArchiveBasedata("g_bd2", null));
        // A second add of g_bd1 is ignored, so its time attribute stays modifytime.
        ruleApi.addBasedata(rule.getId(), new ArchiveBasedata("g_bd1", "createtime"));
        ruleApi.updateBasedata(rule.getId(), new ArchiveBasedata("g_bd2", "auditdate"));
        List<ArchiveBasedata> bds = ruleApi.findAllBasedata(rule.getId());
        // The expected entries carry null time attributes while the next lines check real ones, so
        // this comparison holds only if equality ignores the time attribute.
        assertEquals(List.of(new ArchiveBasedata("g_bd1", null), new ArchiveBasedata("g_bd2", null)), bds);
        assertEquals("modifytime", bds.get(0).getTimeAttr());
        assertEquals("auditdate", bds.get(1).getTimeAttr());
        ruleApi.deleteBasedata(rule.getId(), "g_bd1");
        assertFalse(ruleApi.existsBasedata(rule.getId(), "g_bd1"));
        assertTrue(ruleApi.existsBasedata(rule.getId(), "g_bd2"));

        // Deleting the rule also drops its basedata entries.
        ruleApi.delete(rule.getId());
        assertNull(ruleApi.find(rule.getId()));
        assertTrue(ruleApi.findAllBasedata(rule.getId()).isEmpty());
    }

    @Test
    void scheduleApiAndRetryOfFailedTasksOfTheRecord() {
        ArchiveRule r1 = ruleApi.addByBill("g_sbill1", null, "{}");
        ArchiveRule r2 = ruleApi.addByBill("g_sbill2", null, "{}");
        // A start far in the future keeps the schedule from being due during the test.
        Date start = Timestamp.valueOf("2030-01-01 00:00:00");
        ArchiveSchedule s = scheduleApi.add("Nightly", new ArchivePlan(start, null, ArchiveRepeatModeEnum.ByDays, 1), List.of(r1));
        ArchiveSchedule found = scheduleApi.find(s.getId());
        assertEquals("Nightly", found.getName());
        assertEquals(ArchiveRepeatModeEnum.ByDays, found.getArchivePlan().getRepeatModeEnum());
        assertEquals(start, found.getArchivePlan().getStartTime());
        assertEquals(List.of(r1.getId()), found.getArchiveRuleList().stream().map(ArchiveRule::getId).collect(Collectors.toList()));

        scheduleApi.update(s.getId(), "Weekly", new ArchivePlan(start, null, ArchiveRepeatModeEnum.ByWeeks, 2), List.of(r1, r2));
        // A null name and plan leave those fields unchanged; only the rule list is replaced.
        scheduleApi.update(s.getId(), (String) null, null, List.of(r2));
        scheduleApi.disable(s.getId());
        found = scheduleApi.findAll().stream().filter(x -> x.getId() == s.getId()).findFirst().get();
        assertEquals("Weekly", found.getName());
        assertEquals(2, found.getArchivePlan().getPeriod());
        assertFalse(found.isEnable());
        assertEquals(List.of(r2.getId()), found.getArchiveRuleList().stream().map(ArchiveRule::getId).collect(Collectors.toList()));
        scheduleApi.delete(s.getId());
        assertNull(scheduleApi.find(s.getId()));

        // Three tasks: a failed one and a succeeded one in record rcd, and a failed one in another
        // record. retry must reset only the first.
        long rcd = ID.genLongId();
        long failed = task("g_sbill1", rcd, 0, ArchiveTaskStatusEnum.FAILED);
        long done = task("g_sbill1", rcd, 0, ArchiveTaskStatusEnum.SUCCESS);
        long otherRecord = task("g_sbill1", ID.genLongId(), 0, ArchiveTaskStatusEnum.FAILED);
        scheduleApi.retry(rcd);
        assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, tasks.loadTask(failed).getTaskstatus());
        assertEquals(ArchiveTaskStatusEnum.SUCCESS, tasks.loadTask(done).getTaskstatus());
        assertEquals(ArchiveTaskStatusEnum.FAILED, tasks.loadTask(otherRecord).getTaskstatus());
    }

    @Test
    void resultApiReportsTheTasksOfAScheduleAndCounts() {
        ArchiveDatabase db = dbApi.add("Result", "g_res");
        ArchiveRule rule = ruleApi.addByBill("g_resbill", db, "{}");
        long scheduleId = ID.genLongId();
        long rcd = ID.genLongId();
        // Links the record to the schedule, so the result API can find the tasks by schedule id.
        DB.execute(DBRoute.base, "insert into t_cbs_archi_schedulercd(fid,fscheduleid) values(?,?)", new Object[]{rcd, scheduleId});
        // Both tasks carry the rule id, so a result can report the route of the rule's database.
        long root = task("g_resbill", rcd, rule.getId(), ArchiveTaskStatusEnum.SUCCESS);
        ArchiveTaskEntity child = new ArchiveTaskEntity();
        child.setEntitynumber("g_reschild");
        child.setTasktype(ArchiveTaskTypeEnum.ARCHIVE);
        child.setConfigid(rule.getId());
        child.setRootid(root);
        child.setParentid(root);
        child.setSchedulercdid(rcd);
        long childId = tasks.insertTask(child);
        // Counts of 5 for the root and 7 for the child let each result and each count call be told
        // apart.
        tasks.incTotalCount(root, 5);
        tasks.incTotalCount(childId, 7);
        tasks.updateSuccess(childId);

        // The second schedule id is unknown, and only the first entry is read.
        List<TaskResultInfo> infos = ArchiveApiFactory.getArchiveResultApi().findScheduleResultInfo(List.of(scheduleId, ID.genLongId()))
                .get(0).getTaskResultInfoList();
        assertEquals(2, infos.size());
        // The child comes second, and its root entity name is the root task's, not its own.
        TaskResultInfo info = infos.get(1);
        assertEquals(childId, info.getTaskId());
        assertEquals("SUCCESS", info.getResult());
        assertEquals("g_resbill", info.getRootEntityName());
        assertEquals(rcd, info.getScheduleRcdId());
        assertEquals("g_res", info.getArchiveRoute());
        assertEquals(7, info.getCount());
        assertEquals("g_resbill", infos.get(0).getRootEntityName());

        Date later = new Date(System.currentTimeMillis() + 60000);
        // A time one minute ahead includes the tasks: the child counted under its root gives 7,
        // and the root alone gives 5. The epoch as the time counts nothing.
        assertEquals(7, ArchiveApiFactory.getArchiveResultApi().count("g_reschild", "g_resbill", later));
        assertEquals(5, ArchiveApiFactory.getArchiveResultApi().count("g_resbill", null, later));
        assertEquals(0, ArchiveApiFactory.getArchiveResultApi().count("g_resbill", null, new Date(0)));
    }

    @Test
    void routeApiPointsTheBillsRulesAtTheDatabase() {
        ArchiveRule rule = ruleApi.addByBill("g_routebill", null, "{}");
        ArchiveDatabase db = dbApi.add("Route", "g_route");
        // An unknown database key leaves the rule without a database; a known key binds it.
        ArchiveApiFactory.getArchiveRouteApi().syncArchiveRoute("g_routebill", "g_unknown");
        assertNull(ruleApi.find(rule.getId()).getArchiveDatabase());
        ArchiveApiFactory.getArchiveRouteApi().syncArchiveRoute("g_routebill", "g_route");
        assertEquals(db.getId(), ruleApi.find(rule.getId()).getArchiveDatabase().getId());
    }

    /**
     * Inserts a bare archive task with the given entity, record, rule and status, and returns its
     * id.
     */
    private long task(String entity, long rcd, long configId, ArchiveTaskStatusEnum status) {
        ArchiveTaskEntity t = new ArchiveTaskEntity();
        t.setEntitynumber(entity);
        t.setTasktype(ArchiveTaskTypeEnum.ARCHIVE);
        t.setConfigid(configId);
        t.setSchedulercdid(rcd);
        t.setTaskstatus(status);
        return tasks.insertTask(t);
    }
}

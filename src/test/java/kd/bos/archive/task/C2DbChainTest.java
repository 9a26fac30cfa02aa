/*
 * Runs database archive, unarchive, data-clean and data-sync task chains end to end through
 * TaskContainer. It uses three routes: a business route c2, an archive route c2_arc and the base
 * route that holds config, task and log tables. Static setup creates the same tables on both data
 * routes, registers c2_arc as a database archive target and collects result notices. Each test
 * seeds its own rule and bills in a separate id range (100s, 200s, …) so tests sharing the tables
 * do not collide. It then runs the task, often twice because an archive task first stops at the
 * cascade barrier, and checks the rows left on each route.
 */
package kd.bos.archive.task;

import static kd.bos.archive.enums.ArchiveTaskNodeEnum.*;
import static kd.bos.archive.enums.ArchiveTaskStatusEnum.*;
import static kd.bos.archive.enums.ArchiveTaskTypeEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.clean.ArchiveCleanService;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogConsumer;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;

/** Database task chains run through TaskContainer; custom-filter rules (ArchivePlugin keys) are in C1PkChainTest. */
class C2DbChainTest {
    static {
        // Set in the static initializer so both properties are in place when the class
        // initializes, ahead of @BeforeAll and every test.
        System.setProperty("mc.archive.routes", "c2_arc");
        // With a page size of 2, three matching bills split into pages of 2 and 1, which the first
        // archive test asserts as split page sizes [2, 1].
        System.setProperty("archive.split.page.size", "2");
    }

    /**
     * BIZ holds the live bills, ARC receives the copies, and BASE holds the archive config, task,
     * split-task, cascade and log tables.
     */
    static final DBRoute BIZ = DBRoute.of("c2"), ARC = DBRoute.of("c2_arc"), BASE = DBRoute.base;
    /**
     * Shared by all tests, so each assertion on it filters by its own task id.
     */
    static final List<TaskResultInfo> notices = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void tables() {
        // The same schema on both routes lets archive copy and unarchive restore rows column for
        // column.
        for (DBRoute r : new DBRoute[]{BIZ, ARC}) {
            DB.execute(r, "create table t_c2_bill (fid bigint primary key, fbillno varchar(20))");
            DB.execute(r, "create table t_c2_entry (fentryid bigint primary key, fid bigint)");
            DB.execute(r, "create table t_c2_child (fid bigint primary key, fbillid bigint)");
            DB.execute(r, "create table t_c2_bd (fid bigint primary key, fname varchar(20), fmodifytime timestamp)");
            // t_c2_bdl names its time column flastchange rather than fmodifytime, so the second
            // data-sync test can show that the column comes from the rule's time attribute.
            DB.execute(r, "create table t_c2_bdl (fid bigint primary key, fname varchar(20), flastchange timestamp)");
        }
        // Archive database id 20 is the fgroupid every rule below points at, which ties the rules
        // to route c2_arc.
        DB.execute(BASE, "insert into t_cbs_archi_database (fid,farchiveroute,fdatabase_type) values (20,'c2_arc','db')");
        ArchiveLogConsumer.subscribe();
        // Every result notice is appended to notices, where tests look up SUCCESS or FAILED
        // entries by task id.
        DBArchiveResultNotifier.registerArchiveResultNotifyListener(notices::add);
    }

    /** Rule id on c2_bill for bill numbers like prefix%; bills id+1..id+n match, bill id does not; one entry each. */
    static long rule(String prefix, String movingType, long id, int n) {
        // The condition filters billno like prefix%; fmovingtype is passed through as given ("0"
        // for the archive and sync tests, "1" for data clean).
        DB.execute(BASE, "insert into t_cbs_archi_config (fid,fnumber,fentitynumber,ffiltertype,fcondition,fmovingtype,fgroupid)"
                + " values (?,'c2_bill','c2_bill','bill',?,?,20)", new Object[]{id, "{\"bill\":{\"rows\":[{\"property\":\"billno\",\"cp\":\"like\",\"value\":\""
                + prefix + "%\"}]}}", movingType});
        // The loop is inclusive, so n + 1 bills are written. Bill id gets number "Z0" and never
        // matches, and bill id+i gets prefix+i. For example, rule("A","0",100,3) writes 100 "Z0"
        // and 101..103 "A1".."A3", with entries 1000..1030 (entry id = bill id × 10).
        for (int i = 0; i <= n; i++) {
            DB.execute(BIZ, "insert into t_c2_bill values (?,?)", new Object[]{id + i, (i == 0 ? "Z" : prefix) + i});
            DB.execute(BIZ, "insert into t_c2_entry values (?,?)", new Object[]{(id + i) * 10, id + i});
        }
        // The rule id doubles as the config id that task() stores.
        return id;
    }

    /**
     * Only entity number, type and config id are set; insertTask must fill in the id, since run
     * and the assertions read t.getId() afterwards.
     */
    static ArchiveTaskEntity task(String entity, ArchiveTaskTypeEnum type, long configId) {
        ArchiveTaskEntity t = new ArchiveTaskEntity();
        t.setEntitynumber(entity);
        t.setTasktype(type);
        t.setConfigid(configId);
        ArchiveTaskRepository.get().insertTask(t);
        return t;
    }

    /**
     * Each call is one pass. The stored task is reloaded as soon as start returns, so callers must
     * use the returned entity, which carries the new node and status, not the one passed in.
     */
    static ArchiveTaskEntity run(ArchiveTaskEntity t) {
        new TaskContainer(ArchiveService.get(), t, DLock.create("c2"), RequestContext.get()).start();
        return ArchiveTaskRepository.get().loadTask(t.getId());
    }

    /**
     * "order by 1" is appended so results compare as ordered lists; only the first column is read,
     * and sql must not carry its own order by.
     */
    static List<Object> rows(DBRoute r, String sql) {
        return DB.query(r, sql + " order by 1", rs -> {
            List<Object> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getObject(1));
            }
            return l;
        });
    }

    /**
     * Returns 0 before the first archive creates the c2_bill/c2_arc record. Tests compare counts
     * relative to a value read earlier because all archive tests add to the same record.
     */
    static long archived() {
        ArchiveEntityEntity e = ArchiveEntityRepository.get().loadArchiveEntity("c2_bill", "c2_arc");
        return e == null ? 0 : e.getArchivecount();
    }

    /**
     * A finished task is at node TASKEND with status SUCCESS.
     */
    static void assertEnded(ArchiveTaskEntity t) {
        assertEquals(TASKEND, t.getTasknode());
        assertEquals(SUCCESS, t.getTaskstatus());
    }

    /**
     * Rule A on bills 100..103 matches 101..103. The first pass only copies and stops at the
     * barrier. The second pass deletes the business rows, keeps a backup, counts 3 and sends a
     * SUCCESS notice.
     */
    @Test
    void archiveCopiesPageByPageThenDeletesAfterTheBarrier() {
        long before = archived();
        ArchiveTaskEntity t = run(task("c2_bill", ARCHIVE, rule("A", "0", 100, 3)));
        assertEquals(CASCADEBARRIER, t.getTasknode());
        assertEquals(UNEXECUTED, t.getTaskstatus());
        assertEquals(List.of(2L, 1L), ArchiveSplitTaskRepository.get().loadSplitTaskList(t.getId()).stream().map(ArchiveSplitTaskEntity::getPagesize).toList());
        assertEquals(List.of(101L, 102L, 103L), rows(ARC, "select fid from t_c2_bill where fid between 100 and 103"));
        assertEquals(List.of(1010L, 1020L, 1030L), rows(ARC, "select fentryid from t_c2_entry where fid between 100 and 103"));
        // Count 4 means bills 100..103 are all still in the business table: nothing is deleted
        // before the barrier.
        assertEquals(List.of(4L), rows(BIZ, "select count(*) from t_c2_bill where fid between 100 and 103"));

        // The second pass starts from CASCADEBARRIER and runs the deletion.
        t = run(t);
        assertEnded(t);
        assertEquals(3, t.getTotalcount());
        assertEquals(List.of(100L), rows(BIZ, "select fid from t_c2_bill where fid between 100 and 103"));
        assertEquals(List.of(1000L), rows(BIZ, "select fentryid from t_c2_entry where fid between 100 and 103"));
        // The deleted bills are kept in a backup table whose name ends with the task id.
        assertEquals(List.of(3L), rows(BIZ, "select count(*) from t_c2_bill_b" + t.getId()));
        assertEquals(before + 3, archived());
        long id = t.getId();
        assertTrue(notices.stream().anyMatch(n -> n.getTaskId() == id && "SUCCESS".equals(n.getResult()) && n.getCount() == 3));
        // the backup is registered for the backup cleaner
        ArchiveCleanService.doClean(ArchiveCrossInfoRepository.get().loadCrossInfoList("ftaskid = ?", List.of(id)));
        // Once the cross info rows of this task are cleaned, the backup table no longer exists.
        assertFalse(DB.exitsTable(BIZ, "t_c2_bill_b" + id));
    }

    @Test
    void unarchiveBringsBackExactlyTheRegisteredBills() {
        // run(run(a)) takes the archive of bills 201..203 through both passes so they sit only on
        // c2_arc.
        ArchiveTaskEntity a = task("c2_bill", ARCHIVE, rule("U", "0", 200, 3));
        run(run(a));
        // An unarchive task takes the archive entity record's id as its config id, not a rule id.
        ArchiveTaskEntity t = task("c2_bill", UNARCHIVE, ArchiveEntityRepository.get().loadArchiveEntity("c2_bill", "c2_arc").getId());
        // Reverse records are registered only for 201 and 202, with the unarchive task id and the
        // pk as a string; 203 is left out.
        for (long id = 201; id <= 202; id++) {
            DB.execute(BASE, "insert into t_cbs_archi_reverse_mvrcd values (?,?,?)", new Object[]{id, t.getId(), String.valueOf(id)});
        }
        assertEnded(run(run(t)));
        // Only the registered bills come back, with their entries. 203 and entry 2030 stay on the
        // archive route, and 200 never left.
        assertEquals(List.of(200L, 201L, 202L), rows(BIZ, "select fid from t_c2_bill where fid between 200 and 203"));
        assertEquals(List.of(2000L, 2010L, 2020L), rows(BIZ, "select fentryid from t_c2_entry where fid between 200 and 203"));
        assertEquals(List.of(203L), rows(ARC, "select fid from t_c2_bill where fid between 200 and 203"));
        assertEquals(List.of(2030L), rows(ARC, "select fentryid from t_c2_entry where fid between 200 and 203"));
    }

    @Test
    void dataCleanDeletesOnlyMatchingBills() {
        // Data clean (moving type "1") ends in a single pass with no barrier stop and copies
        // nothing.
        assertEnded(run(task("c2_bill", ArchiveTaskTypeEnum.DATACLEAN, rule("D", "1", 300, 2))));
        // Bills 301 and 302 match D and are deleted with their entries; bill 300 ("Z0") stays.
        assertEquals(List.of(300L), rows(BIZ, "select fid from t_c2_bill where fid between 300 and 302"));
        assertEquals(List.of(3000L), rows(BIZ, "select fentryid from t_c2_entry where fid between 300 and 302"));
    }

    @Test
    void dataSyncCopiesBasedataChangedSinceTheTargetsLatest() {
        // The archive's only row, modified 2024-01-01, is the target's latest time.
        DB.execute(ARC, "insert into t_c2_bd values (1,'old','2024-01-01')");
        // Row 1 (2024-03-01) and row 3 (2024-02-01) are newer than 2024-01-01; row 2 (2023-06-01)
        // is older and is expected to be skipped.
        DB.execute(BIZ, "insert into t_c2_bd values (1,'new','2024-03-01'),(2,'b','2023-06-01'),(3,'c','2024-02-01')");
        // rule with n = 0 only adds bill 800 "Z0"; the task uses its id as config for entity
        // c2_bd.
        assertEnded(run(task("c2_bd", DATASYNC, rule("S", "0", 800, 0))));
        // fid||fname shows row 1 was overwritten to "new" instead of added twice, and that row 2
        // never arrived.
        assertEquals(List.of("1new", "3c"), rows(ARC, "select fid||fname from t_c2_bd"));
    }

    @Test
    void dataSyncFiltersOnTheColumnOfTheRulesTimeAttribute() {
        long rule = rule("L", "0", 810, 0);
        // Links config 810 to entity c2_bdl with time attribute lastchange, which the sync is
        // expected to read from column flastchange.
        DB.execute(BASE, "insert into t_cbs_archi_config_refbd values (811,810,'c2_bdl','lastchange')");
        DB.execute(BIZ, "insert into t_c2_bdl values (1,'a','2024-01-01')");
        assertEnded(run(task("c2_bdl", DATASYNC, rule)));
        // The update moves the row past the target's latest flastchange, so the second sync must
        // pick it up again.
        DB.execute(BIZ, "update t_c2_bdl set fname = 'b', flastchange = '2024-02-01'");
        assertEnded(run(task("c2_bdl", DATASYNC, rule)));
        assertEquals(List.of("1b"), rows(ARC, "select fid||fname from t_c2_bdl"));
    }

    @Test
    void cascadeParentDeletesOnlyAfterItsChildReachedTheBarrier() {
        // Cascade config: 21 is the root on c2_bill and 22 is a c2_child node under 21.
        DB.execute(BASE, "insert into t_cbs_archi_cascade values (21,'c2_bill',0,'c2_bill',null),(22,'c2_child',21,'c2_bill.c2_child','bill')");
        // Children 4011 and 4021 hang off the matching bills 401 and 402. 4091 points at bill 409,
        // which rule C never creates (it makes 400..402).
        DB.execute(BIZ, "insert into t_c2_child values (4011,401),(4021,402),(4091,409)");
        try {
            // The first pass creates one child task and records it as barrier count 1; the child
            // is found through its fparentid.
            ArchiveTaskEntity p = run(task("c2_bill", ARCHIVE, rule("C", "0", 400, 2)));
            assertEquals(1, p.getBarriercount());
            ArchiveTaskEntity c = ArchiveTaskRepository.get().loadTask((Long) rows(BASE, "select fid from t_cbs_archi_task where fparentid = " + p.getId()).get(0));
            // The parent is run again before the child reaches the barrier, so it must stay at
            // CASCADEBARRIER with bills 401 and 402 still in place.
            p = run(p);
            assertEquals(CASCADEBARRIER, p.getTasknode());
            assertEquals(List.of(2L), rows(BIZ, "select count(*) from t_c2_bill where fid between 401 and 402"));

            // The child copies 4011 and 4021 to the archive and then stops at its own barrier.
            c = run(c);
            assertEquals(CASCADEBARRIER, c.getTasknode());
            assertEquals(List.of(4011L, 4021L), rows(ARC, "select fid from t_c2_child"));
            // With the child at the barrier, the parent's next pass deletes its bills and ends.
            assertEnded(run(p));
            assertEquals(List.of(0L), rows(BIZ, "select count(*) from t_c2_bill where fid between 401 and 402"));
            // The child then finishes, deleting only its copied rows and leaving 4091.
            assertEnded(run(c));
            assertEquals(List.of(4091L), rows(BIZ, "select fid from t_c2_child"));
        } finally {
            // Removes the cascade config even on failure, so the other tests on c2_bill run
            // without a cascade.
            DB.execute(BASE, "delete from t_cbs_archi_cascade where fid in (21,22)");
        }
    }

    @Test
    void resumedSplitGoesOnAfterItsLastKeyOrRedoesItsFirstBatch() {
        // Bills 501..503 are split into [501, 502] and [503] by the page size of 2.
        ArchiveTaskEntity t = run(task("c2_bill", ARCHIVE, rule("R", "0", 500, 3)));
        // as if the first split (501, 502) broke off after 501, whose copy is then lost, with 502 already copied
        ArchiveSplitTaskEntity split = ArchiveSplitTaskRepository.get().loadSplitTaskList(t.getId()).get(0);
        // Stores progress for the first split with to-pk 501 as the last key reached.
        MainTaskProgress sp = MainTaskProgress.of(split.getId(), "c2_bill", null);
        sp.setSplit(true);
        sp.setToPk(501L);
        sp.store(false);
        // Removing 501 from the archive shows whether the resumed run copies it again.
        DB.execute(ARC, "delete from t_c2_bill where fid = 501");
        // Resetting the split to PKINSERT and the main task to DATAMIGRATE makes the next run
        // resume the data migration.
        DB.execute(BASE, "update t_cbs_archi_splittask set ftasknode = 'PKINSERT' where fid = " + split.getId());
        DB.execute(BASE, "update t_cbs_archi_task set ftasknode = 'DATAMIGRATE' where fid = " + t.getId());
        assertEquals(CASCADEBARRIER, run(ArchiveTaskRepository.get().loadTask(t.getId())).getTasknode());
        // 501 is not recopied, so the resumed split went on after its stored key; 502 and 503 are
        // in the archive.
        assertEquals(List.of(502L, 503L), rows(ARC, "select fid from t_c2_bill where fid between 500 and 503"));
        // a split not started yet (503) breaks off in its first batch, after its bill is copied; the retry copies it whole
        split = ArchiveSplitTaskRepository.get().loadSplitTaskList(t.getId()).get(1);
        DB.execute(ARC, "delete from t_c2_bill where fid = 503");
        // Entry 5030 stays on the archive route under fid -1. Since fentryid is the primary key,
        // redoing the split collides with it and the run below fails.
        DB.execute(ARC, "update t_c2_entry set fid = -1 where fid = 503");
        // Clearing fprogresssign removes the split's progress, so the next run starts it from its
        // first batch.
        DB.execute(BASE, "update t_cbs_archi_splittask set ftasknode = 'PKINSERT', fprogresssign = null where fid = " + split.getId());
        DB.execute(BASE, "update t_cbs_archi_task set ftasknode = 'DATAMIGRATE' where fid = " + t.getId());
        assertEquals(FAILED, run(ArchiveTaskRepository.get().loadTask(t.getId())).getTaskstatus());
        DB.execute(ARC, "delete from t_c2_entry where fid = -1");
        // Status UNEXECUTED lets the failed task run again once the stray entry is gone.
        DB.execute(BASE, "update t_cbs_archi_task set ftaskstatus = 'UNEXECUTED' where fid = " + t.getId());
        assertEquals(CASCADEBARRIER, run(ArchiveTaskRepository.get().loadTask(t.getId())).getTasknode());
        // Entry 5030 is tied to bill 503 again, which shows the split was redone whole.
        assertEquals(List.of(503L), rows(ARC, "select fid from t_c2_entry where fentryid = 5030"));
        // Drops t_c2_bill_pkm0 from the business route before later tests create it again.
        DB.execute(BIZ, "drop table t_c2_bill_pkm0");
    }

    @Test
    void badFilterOrFailingNodeLeavesTheTaskFailed() {
        // Config 600 filters on a property "nosuch" that the bill does not have.
        DB.execute(BASE, "insert into t_cbs_archi_config (fid,fnumber,fentitynumber,ffiltertype,fcondition,fmovingtype,fgroupid)"
                + " values (600,'c2_bill','c2_bill','bill','{\"bill\":{\"rows\":[{\"property\":\"nosuch\",\"cp\":\"=\",\"value\":\"1\"}]}}','0',20)");
        // Archive row 701 makes copying bill 701 (F1 under rule F) hit the primary key.
        DB.execute(ARC, "insert into t_c2_bill values (701,'taken')");
        for (long configId : new long[]{600, rule("F", "0", 700, 1)}) {
            ArchiveTaskEntity t = run(task("c2_bill", ARCHIVE, configId));
            assertEquals(FAILED, t.getTaskstatus());
            // Each failure leaves exactly one MOVINGHANDLER log row for its task.
            assertEquals(List.of(1L), rows(BASE, "select count(*) from t_cbs_archi_log where fprogresstype = 'MOVINGHANDLER' and ftaskid = " + t.getId()));
            assertTrue(notices.stream().anyMatch(n -> n.getTaskId() == t.getId() && "FAILED".equals(n.getResult())));
            // A plain drop table would throw if the table were absent, so each failed run must
            // leave t_c2_bill_pkm0 behind; dropping it lets the next config start clean.
            DB.execute(BIZ, "drop table t_c2_bill_pkm0");
        }
    }
}

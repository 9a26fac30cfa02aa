/*
 * Checks the archive repositories against the database. Task rows change node and status only by
 * moves that name the state they expect to find. Cascade child tasks are built from configuration
 * rows that the cascade test first writes by raw SQL, so those inserts must come before any
 * DBConfiguration is created. Split tasks are stored and read back with and without key ranges,
 * and lookups of absent rows give null or an empty list.
 */
package kd.bos.archive.repository;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;

class ArchiveRepositoryTest {

    /**
     * The shared repository singleton; each test inserts its own task and works only on the id it
     * gets back.
     */
    private final ArchiveTaskRepository tasks = ArchiveTaskRepository.get();

    @Test
    void nodeAndStatusMoveOnlyFromExpectedState() {
        ArchiveTaskEntity task = new ArchiveTaskEntity();
        task.setEntitynumber("pers_bill");
        task.setTasktype(ArchiveTaskTypeEnum.ARCHIVE);
        // No status or node is set, yet the moves below succeed from UNEXECUTED and from
        // TASKSTART, so those are the defaults a new task row gets.
        long id = tasks.insertTask(task);

        // a failure before the run starts must not pass as one of a running task
        assertFalse(tasks.setNextTaskstatus(id, ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED));
        // The move succeeds only when the current value equals the expected one. The failed
        // EXECUTING->FAILED call above left the status at UNEXECUTED, so this call matches.
        assertTrue(tasks.setNextTaskstatus(id, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.EXECUTING));

        assertTrue(tasks.setNextTaskNode(id, ArchiveTaskNodeEnum.TASKSTART, ArchiveTaskNodeEnum.TBSTRUCTCHK));
        // Repeating a move that already happened returns false, because the node is now
        // TBSTRUCTCHK, not TASKSTART.
        assertFalse(tasks.setNextTaskNode(id, ArchiveTaskNodeEnum.TASKSTART, ArchiveTaskNodeEnum.TBSTRUCTCHK));
        // the rollback (next -> current) of a move that never happened leaves the node alone
        assertFalse(tasks.setNextTaskNode(id, ArchiveTaskNodeEnum.PKINSERT, ArchiveTaskNodeEnum.TASKSTART));
        assertEquals(ArchiveTaskNodeEnum.TBSTRUCTCHK, tasks.loadTask(id).getTasknode());

        // the barrier hands the task back to the scan, at its node
        tasks.setNextTaskNode(id, ArchiveTaskNodeEnum.TBSTRUCTCHK, ArchiveTaskNodeEnum.CASCADEBARRIER);
        // updateCascade on a task held at CASCADEBARRIER sets its status back to UNEXECUTED but
        // keeps the node, so the UNEXECUTED scan picks it up again at the barrier.
        tasks.updateCascade(id);
        ArchiveTaskEntity loaded = tasks.loadTask(id);
        assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, loaded.getTaskstatus());
        assertEquals(ArchiveTaskNodeEnum.CASCADEBARRIER, loaded.getTasknode());
        assertTrue(tasks.loadTaskList(ArchiveTaskStatusEnum.UNEXECUTED).stream().anyMatch(t -> t.getId() == id));

        // Once the status is FAILED, updateCascade leaves it FAILED rather than making it runnable
        // again.
        tasks.setNextTaskstatus(id, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.FAILED);
        tasks.updateCascade(id);
        assertEquals(ArchiveTaskStatusEnum.FAILED, tasks.loadTask(id).getTaskstatus());
    }

    @Test
    void cascadeChildrenInheritWhatTheirConfigurationNeeds() {
        // The rows seed database 91, config 92 in group 91, cascade root 93 (parent 0) with child
        // 94 joined on billid, and an index config of ' billno, ,'. The single index define
        // expected below means the blank and empty entries in that list are dropped.
        String[] rows = {"insert into t_cbs_archi_database (fid,fdatabase,farchiveroute,fdatabase_type) values (91,'pers_arch','pers_arch','db')",
                "insert into t_cbs_archi_config (fid,fnumber,fentitynumber,ffiltertype,fmovingtype,fgroupid) values (92,'pers_bill','pers_bill','bill','0',91)",
                "insert into t_cbs_archi_cascade (fid,fnumber,fparentid,fjoinfield) values (93,'pers_bill',0,null)",
                "insert into t_cbs_archi_cascade (fid,fnumber,fparentid,fjoinfield) values (94,'pers_child',93,'billid')",
                "insert into t_cbs_archi_index_config (fid,fentitynumber,findices) values (95,'pers_bill',' billno, ,')"};
        for (String row : rows) {
            DB.execute(DBRoute.base, row);
        }
        ArchiveTaskEntity root = new ArchiveTaskEntity();
        root.setEntitynumber("pers_bill");
        root.setTasktype(ArchiveTaskTypeEnum.ARCHIVE);
        root.setConfigid(92L);
        // Scheduler record 96 is set only on the root, to prove the child copies it.
        root.setSchedulercdid(96L);
        tasks.insertTask(root);
        DBConfiguration rootCfg = new DBConfiguration(root);
        assertTrue(rootCfg.isCascadeConfigRoot());
        assertEquals(1, rootCfg.getArchiveIndexDefines().length);
        // tables grouped under their parents, parents first
        assertEquals(List.of("t_pers_bill", "t_pers_entry"), rootCfg.getSortKey().stream().map(ArchiveConfig::getTable).toList());
        // The reverse map looks up a child table's parent: t_pers_sub maps to the config of
        // t_pers_entry.
        assertEquals("t_pers_entry", rootCfg.getReverseKeyMap().get("t_pers_sub").getTable());

        // insertCascadeTask returns how many child tasks it inserted. Storing that count as the
        // barrier count makes the root wait for each child, and each child takes one off with
        // decrBarriercount.
        int count = tasks.insertCascadeTask(root.getId(), root, rootCfg);
        tasks.updateBarriercount(root.getId(), count);
        List<ArchiveTaskEntity> children = tasks.loadTaskList(ArchiveTaskStatusEnum.UNEXECUTED).stream()
                .filter(t -> t.getParentid() == root.getId()).toList();
        // Only cascade 94 hangs under root 93, so exactly one child task is created.
        assertEquals(1, children.size());
        ArchiveTaskEntity child = children.get(0);
        assertEquals(List.of("pers_child", ArchiveTaskNodeEnum.TASKSTART, root.getId(), 96L),
                List.of(child.getEntitynumber(), child.getTasknode(), child.getRootid(), child.getSchedulercdid()));
        DBConfiguration childCfg = new DBConfiguration(child);
        // The child has no database of its own; it reaches route 'pers_arch' through the root
        // config 92 and its group 91.
        assertEquals("pers_arch", childCfg.getConfigEntity().getArchiveRoute());
        assertEquals("pers_bill", childCfg.getParentCascadeConfigEntity().getEntitynumber());

        // One decrement from the count of 1 brings the barrier to 0.
        tasks.decrBarriercount(root.getId());
        assertEquals(0, tasks.loadTask(root.getId()).getBarriercount());
    }

    @Test
    void splitsWithAndWithoutKeysStoreAndLoad() {
        // No task row exists for this id; split rows only refer to it.
        long taskId = 4711L;
        // A split with no PairPk, so its head and tail keys stay null.
        SplitInfo es = split(3, 0, 7, null);
        PairPk pk = new PairPk();
        pk.setHeadPk(10L);
        pk.setTailPk(20L);
        SplitInfo second = split(1, 2, 5, pk);
        SplitInfo first = split(1, 1, 100, pk);
        // Inserted as es, second, first.
        ArchiveSplitTaskRepository.get().insertSplitTask(taskId, "pers_bill", ArchiveTaskNodeEnum.PKINSERT, List.of(es, second, first));

        List<ArchiveSplitTaskEntity> splits = ArchiveSplitTaskRepository.get().loadSplitTaskList(taskId);
        // They load as first, second, es (page sizes 100, 5, 7), not in insertion order.
        assertEquals(List.of(100L, 5L, 7L), splits.stream().map(ArchiveSplitTaskEntity::getPagesize).toList());
        // Keys come back as strings; the tail key 20 is parsed back.
        assertEquals(20L, Long.parseLong(splits.get(1).getTailpk()));
        ArchiveSplitTaskEntity esSplit = ArchiveSplitTaskRepository.get().loadSplitTask(splits.get(2).getId());
        assertNull(esSplit.getHeadpk());
        assertEquals(ArchiveTaskNodeEnum.PKINSERT, esSplit.getTasknode());

        // The split is at PKINSERT, so a move that expects DATAMIGRATE is refused.
        assertFalse(ArchiveSplitTaskRepository.get().setNextTaskNode(esSplit.getId(), ArchiveTaskNodeEnum.DATAMIGRATE, ArchiveTaskNodeEnum.DATACLEAN));
        assertTrue(ArchiveSplitTaskRepository.get().setNextTaskNode(esSplit.getId(), ArchiveTaskNodeEnum.PKINSERT, ArchiveTaskNodeEnum.DATAMIGRATE));

        // deleteSplitTask removes every split of the task, leaving an empty list.
        ArchiveSplitTaskRepository.get().deleteSplitTask(taskId);
        assertTrue(ArchiveSplitTaskRepository.get().loadSplitTaskList(taskId).isEmpty());
    }

    private static SplitInfo split(long index, int pageNum, long pageSize, PairPk pk) {
        SplitInfo splitInfo = new SplitInfo();
        splitInfo.setIndex(index);
        splitInfo.setPageNum(pageNum);
        splitInfo.setPageSize(pageSize);
        splitInfo.setPairPk(pk);
        return splitInfo;
    }

    @Test
    void missingRowsGiveNull() {
        // -1 is never a generated id, so each loader must report a missing row as null or an empty
        // list, never by throwing.
        assertNull(tasks.loadTask(-1L));
        assertNull(ArchiveSplitTaskRepository.get().loadSplitTask(-1L));
        assertNull(ArchiveEntityRepository.get().loadArchiveEntity(-1L));
        assertNull(ArchiveEntityRepository.get().loadArchiveEntity("pers_none", "pers_arch"));
        assertNull(ArchiveCascadeConfigRepository.get().loadCascadeConfig("pers_none"));
        assertTrue(ArchiveCascadeConfigRepository.get().loadCascadeChildConfig("pers_none").isEmpty());
        assertNull(ArchiveIndexConfigRepository.get().loadIndexConfig("pers_none"));
        assertNull(ArchiveConfigRefbdRepository.get().getTimeAttr(-1L, "pers_none"));
    }
}

package kd.bos.archive.repository;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;

class ArchiveRepositoryTest {

    private final ArchiveTaskRepository tasks = ArchiveTaskRepository.get();

    @Test
    void nodeAndStatusMoveOnlyFromExpectedState() {
        ArchiveTaskEntity task = new ArchiveTaskEntity();
        task.setEntitynumber("pers_bill");
        task.setTasktype(ArchiveTaskTypeEnum.ARCHIVE);
        long id = tasks.insertTask(task);

        // a failure before the run starts must not pass as one of a running task
        assertFalse(tasks.setNextTaskstatus(id, ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED));
        assertTrue(tasks.setNextTaskstatus(id, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.EXECUTING));

        assertTrue(tasks.setNextTaskNode(id, ArchiveTaskNodeEnum.TASKSTART, ArchiveTaskNodeEnum.TBSTRUCTCHK));
        assertFalse(tasks.setNextTaskNode(id, ArchiveTaskNodeEnum.TASKSTART, ArchiveTaskNodeEnum.TBSTRUCTCHK));
        // the rollback (next -> current) of a move that never happened leaves the node alone
        assertFalse(tasks.setNextTaskNode(id, ArchiveTaskNodeEnum.PKINSERT, ArchiveTaskNodeEnum.TASKSTART));
        assertEquals(ArchiveTaskNodeEnum.TBSTRUCTCHK, tasks.loadTask(id).getTasknode());

        // the barrier hands the task back to the scan, at its node
        tasks.setNextTaskNode(id, ArchiveTaskNodeEnum.TBSTRUCTCHK, ArchiveTaskNodeEnum.CASCADEBARRIER);
        tasks.updateCascade(id);
        ArchiveTaskEntity loaded = tasks.loadTask(id);
        assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, loaded.getTaskstatus());
        assertEquals(ArchiveTaskNodeEnum.CASCADEBARRIER, loaded.getTasknode());
        assertTrue(tasks.loadTaskList(ArchiveTaskStatusEnum.UNEXECUTED).stream().anyMatch(t -> t.getId() == id));

        tasks.setNextTaskstatus(id, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.FAILED);
        tasks.updateCascade(id);
        assertEquals(ArchiveTaskStatusEnum.FAILED, tasks.loadTask(id).getTaskstatus());
    }

    @Test
    void splitsWithAndWithoutKeysStoreAndLoad() {
        long taskId = 4711L;
        SplitInfo es = split(3, 0, 7, null);
        PairPk pk = new PairPk();
        pk.setHeadPk(10L);
        pk.setTailPk(20L);
        SplitInfo second = split(1, 2, 5, pk);
        SplitInfo first = split(1, 1, 100, pk);
        ArchiveSplitTaskRepository.get().insertSplitTask(taskId, "pers_bill", ArchiveTaskNodeEnum.PKINSERT, List.of(es, second, first));

        List<ArchiveSplitTaskEntity> splits = ArchiveSplitTaskRepository.get().loadSplitTaskList(taskId);
        assertEquals(List.of(100L, 5L, 7L), splits.stream().map(ArchiveSplitTaskEntity::getPagesize).toList());
        assertEquals(20L, Long.parseLong(splits.get(1).getTailpk()));
        ArchiveSplitTaskEntity esSplit = ArchiveSplitTaskRepository.get().loadSplitTask(splits.get(2).getId());
        assertNull(esSplit.getHeadpk());
        assertEquals(ArchiveTaskNodeEnum.PKINSERT, esSplit.getTasknode());

        assertFalse(ArchiveSplitTaskRepository.get().setNextTaskNode(esSplit.getId(), ArchiveTaskNodeEnum.DATAMIGRATE, ArchiveTaskNodeEnum.DATACLEAN));
        assertTrue(ArchiveSplitTaskRepository.get().setNextTaskNode(esSplit.getId(), ArchiveTaskNodeEnum.PKINSERT, ArchiveTaskNodeEnum.DATAMIGRATE));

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

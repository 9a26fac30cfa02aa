/*
 * Runs the first nodes of the archive chain by hand (start, table structure check and, where
 * needed, primary-key insert) and holds the task at a chosen node. It then checks the target table
 * built in the archive database, the keys written to the key table, and the split that was
 * created. The Keys plugin supplies the keys for the custom rule and records schedule callbacks in
 * a shared static list. Five bills and the archive database, config and entity rows are seeded
 * once, before all tests.
 */
package kd.bos.archive.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.StartService;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.PkInsertService;
import kd.bos.archive.task.service.db.TbStructureCheckService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;

class C1PkChainTest {
    static final DBRoute SRC = DBRoute.of("c1");
    /**
     * Archive routes passed to Keys.callScheduleInfo, in call order; shared by every test in the
     * class.
     */
    static final List<String> scheduled = new ArrayList<>();

    /**
     * Referred to by class name from config 91's custom condition.
     */
    public static class Keys implements ArchivePlugin {
        @Override
        public void callScheduleInfo(String entitynumber, long taskId, long scheduleRcdId, String archiveRoute) {
            scheduled.add(archiveRoute);
        }

        @Override
        public Iterator<?> queryPks() {
            // The keys come out of order on purpose; the key table later reads back 1, 3, 5.
            return List.of(5L, 1L, 3L).iterator();
        }
    }

    @BeforeAll
    static void data() {
        // fbillno is NOT NULL with a default and fqty has scale 2, so the copied structure shows
        // whether nullability and scale carry over.
        DB.execute(SRC, "create table t_c1_bill (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(30) DEFAULT ' ' NOT NULL, fqty DECIMAL(12,2))");
        for (long i = 1; i <= 5; i++) {
            DB.execute(SRC, "insert into t_c1_bill (fid, fbillno) values (?, ?)", new Object[]{i, "B" + i});
        }
        // Database 81 maps to c1_arch and 82 to c1_arch2. Config 91 is a custom rule in group 81,
        // config 92 a bill rule in group 82, and entity row 94 places c1_bill on c1_arch2 for
        // unarchive.
        String[] rows = {"insert into t_cbs_archi_database (fid,farchiveroute,fdatabase_type) values (81,'c1_arch','db'),(82,'c1_arch2','db')",
                "insert into t_cbs_archi_config (fid,fnumber,fentitynumber,ffiltertype,fcondition,fmovingtype,fgroupid) values"
                        + " (91,'c1_bill','c1_bill','custom','{\"custom\":\"" + Keys.class.getName() + "\"}','0',81),"
                        + " (92,'c1_bill2','c1_bill','bill','{}','0',82)",
                "insert into t_cbs_archi_entity (fid,fentitynumber,farchiveroute,fdatabase_type) values (94,'c1_bill','c1_arch2','db')"};
        for (String row : rows) {
            DB.execute(DBRoute.base, row);
        }
    }

    static ArchiveTaskEntity task(ArchiveTaskTypeEnum type, long configId) {
        ArchiveTaskEntity task = new ArchiveTaskEntity();
        task.setEntitynumber("c1_bill");
        task.setTasktype(type);
        task.setConfigid(configId);
        ArchiveTaskRepository.get().insertTask(task);
        return task;
    }

    /** Runs Start, TbStructureCheck (and PkInsert) until stopNode, which then holds the task. */
    static ArchiveTaskEntity run(ArchiveTaskEntity task, ArchiveTaskNodeEnum stopNode) throws Exception {
        DBConfiguration cfg = new DBConfiguration(task);
        TaskServiceAbst start = new StartService(task), chk = new TbStructureCheckService(task, cfg), pk = new PkInsertService(task, cfg);
        TaskServiceAbst stop = new TaskServiceAbst(task, stopNode) {
            @Override
            protected boolean doArchive() {
                return true;
            }
        };
        start.setNext(chk);
        // When stopping at PKINSERT, stop takes pk's place, so no keys are inserted.
        chk.setNext(stopNode == ArchiveTaskNodeEnum.PKINSERT ? stop : pk);
        pk.setNext(stop);
        start.archive();
        return ArchiveTaskRepository.get().loadTask(task.getId());
    }

    static List<String> columns(String route) {
        // Lists each column as "NAME TYPE SCALE NULLABLE" from H2's INFORMATION_SCHEMA, which
        // holds the unquoted table name in upper case.
        return DB.query(DBRoute.of(route), "select COLUMN_NAME||' '||DATA_TYPE||' '||coalesce(NUMERIC_SCALE,0)||' '||IS_NULLABLE"
                + " from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = 'T_C1_BILL' order by ORDINAL_POSITION", rs -> {
            List<String> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
            return ret;
        });
    }

    static List<Long> keys(String route) {
        // Reads the key table named by ArchiveName for index 0, ordered by fid.
        return DB.query(DBRoute.of(route), "select fid from " + ArchiveName.of("t_c1_bill").getArchivePkmTable(0) + " order by fid", rs -> {
            List<Long> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
    }

    @Test
    void customRuleBuildsTargetAndTakesKeysFromItsPlugin() throws Exception {
        ArchiveTaskEntity task = run(task(ArchiveTaskTypeEnum.ARCHIVE, 91), ArchiveTaskNodeEnum.DATAMIGRATE);
        // The plugin is called once, with the route of config 91's database.
        assertEquals(List.of("c1_arch"), scheduled);
        assertEquals(ArchiveTaskStatusEnum.EXECUTING, task.getTaskstatus());
        assertEquals(ArchiveTaskNodeEnum.DATAMIGRATE, task.getTasknode());
        // A newly created target keeps fbillno NOT NULL and fqty's scale of 2.
        assertEquals(List.of("FID BIGINT 0 NO", "FBILLNO CHARACTER VARYING 0 NO", "FQTY NUMERIC 2 YES"), columns("c1_arch"));
        assertEquals(List.of(1L, 3L, 5L), keys("c1"));
        // Three plugin keys give a pending count of 3 and a single split of page size 3.
        assertEquals(3L, (long) DB.query(DBRoute.base, "select fpendingcount from t_cbs_archi_task where fid = ?",
                new Object[]{task.getId()}, rs -> rs.next() ? rs.getLong(1) : -1L));
        assertEquals(3L, ArchiveSplitTaskRepository.get().loadSplitTaskList(task.getId()).get(0).getPagesize());
    }

    @Test
    void existingTargetGetsMissingColumnsAndUnarchiveKeepsArchivedKeys() throws Exception {
        // The target already exists with only fid and holds bills 1 and 2.
        DB.execute(DBRoute.of("c1_arch2"), "create table t_c1_bill (fid BIGINT NOT NULL PRIMARY KEY)");
        DB.execute(DBRoute.of("c1_arch2"), "insert into t_c1_bill (fid) values (1), (2)");
        run(task(ArchiveTaskTypeEnum.DATASYNC, 92), ArchiveTaskNodeEnum.PKINSERT);
        // Columns added to an existing table come in nullable: fbillno is YES here, but NO in a
        // fresh target.
        assertEquals(List.of("FID BIGINT 0 NO", "FBILLNO CHARACTER VARYING 0 YES", "FQTY NUMERIC 2 YES"), columns("c1_arch2"));

        // unarchive keeps only the keys the archive holds
        ArchiveTaskEntity task = task(ArchiveTaskTypeEnum.UNARCHIVE, 94);
        for (String billId : new String[]{"1", "2", "9"}) {
            // The fid is the task id times 10 plus the digit's char code, so the three rows get
            // distinct ids.
            DB.execute(DBRoute.base, "insert into t_cbs_archi_reverse_mvrcd (fid, ftaskid, fbillid) values (?, ?, ?)",
                    new Object[]{task.getId() * 10 + billId.charAt(0), task.getId(), billId});
        }
        run(task, ArchiveTaskNodeEnum.DATAMIGRATE);
        // The archive holds only bills 1 and 2, so bill 9 is dropped and the key table keeps 1 and
        // 2.
        assertEquals(List.of(1L, 2L), keys("c1_arch2"));
        assertEquals(2L, ArchiveSplitTaskRepository.get().loadSplitTaskList(task.getId()).get(0).getPagesize());
    }
}

/*
 * Runs archive and data-clean tasks against an embedded Elasticsearch server whose day indices
 * t_e_log_2023010d stand for the e_log entity. Each test gets a fresh server holding three indices
 * of five documents. Both the account and the e_arch route point at that server, so source and
 * archive indices live side by side. run stores a rule whose opdate rows select days, inserts a
 * task and runs it through TaskContainer. The tests check which indices were copied to
 * t_e_log_e_arch_<day>, deleted or left alone, and how LogEntityQFilterMatch compares a day suffix
 * with a filter.
 */
package kd.bos.archive.task.service.elasticsearch;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.searchbox.client.JestClient;
import io.searchbox.core.Index;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogConsumer;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.TaskContainer;
import kd.bos.archive.task.service.elasticsearch.config.ESCientHelper;
import kd.bos.archive.task.service.elasticsearch.config.ESClient;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.elasticsearch.server.EsServer;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

class EsArchiveTest {
    static {
        // Set at class initialization, ahead of @BeforeAll and every test.
        System.setProperty("archive.cross.insert.es.pagesize", "2");
    }

    /**
     * Covers 2023-01-02 up to but not including 2023-01-04, so days 02 and 03 match and day 01
     * does not. The single quotes are turned into double quotes in rule().
     */
    private static final String MATCH_02_03 = "[{'property':'opdate','cp':'>=','value':'2023-01-02'},{'property':'opdate','cp':'<','value':'2023-01-04'}]";
    /**
     * Archive indices must carry exactly this mapping; the archive test compares it with the
     * copy's mapping.
     */
    private static final JsonObject MAPPINGS = JsonParser.parseString("{\"properties\":{\"FId\":{\"type\":\"long\"}}}").getAsJsonObject();
    /**
     * Recreated for every test, so no index survives from one test to the next.
     */
    private EsServer es;
    private JestClient client;

    @BeforeAll
    static void init() {
        System.setProperty("archive.eslog.enable", "true");
        System.setProperty("mc.archive.routes", "e_arch");
        ArchiveLogConsumer.subscribe();
        // Archive database 9101 of type es is the fgroupid every rule below uses.
        DB.execute(DBRoute.base, "insert into t_cbs_archi_database(fid,farchiveroute,fdatabase_type) values(?,?,?)",
                new Object[]{9101L, "e_arch", "es"});
    }

    /** Source indices of three days with five documents each. */
    @BeforeEach
    void startEs() throws Exception {
        // The server's actual port is read back with getPort and used for both the servers
        // property and the client.
        es = EsServer.start(0);
        String uri = "{'uriList':['http://127.0.0.1:" + es.getPort() + "']}";
        // The same server is listed under the current account id and under e_arch; quotes are
        // swapped to make the value valid JSON.
        System.setProperty("archive.es.servers", ("{'" + RequestContext.get().getAccountId() + "':" + uri + ",'e_arch':" + uri + "}").replace('\'', '"'));
        ESClient c = new ESClient();
        c.createClient(List.of("http://127.0.0.1:" + es.getPort()), "", "", true, 30000, false);
        client = c.getClient();
        for (int d = 1; d <= 3; d++) {
            ESCientHelper.createIndex(client, "t_e_log_2023010" + d, MAPPINGS);
            List<Index> docs = new ArrayList<>();
            for (int i = 1; i <= 5; i++) {
                // Document id is day × 10 + i; for example, day 2, doc 3 has id 23 and source
                // {"FId":23,"fopdate":"2023-01-02"}.
                docs.add(new Index.Builder(doc(d, i)).id(String.valueOf(d * 10 + i)).build());
            }
            assertTrue(ESCientHelper.bulkInsert(client, "t_e_log_2023010" + d, docs, 7).isSucceeded());
        }
    }

    @AfterEach
    void stopEs() {
        // Stopping the server discards every index before the next test starts one.
        es.stop();
    }

    @Test
    void archiveCopiesMatchingIndicesThenDeletesThem() throws Exception {
        ArchiveTaskEntity task = run(ArchiveTaskTypeEnum.ARCHIVE, "0", MATCH_02_03);
        assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
        // Two matching days of five documents give a total of 10, and the archive record for
        // e_log/e_arch counts the same.
        assertEquals(10, task.getTotalcount());
        assertEquals(10, ArchiveEntityRepository.get().loadArchiveEntity("e_log", "e_arch").getArchivecount());
        // Day 01 is outside the filter: its source index stays and no archive index is made for
        // it.
        assertTrue(exists("t_e_log_20230101"));
        assertFalse(exists("t_e_log_e_arch_20230101"));
        for (int d = 2; d <= 3; d++) {
            assertFalse(exists("t_e_log_2023010" + d));
            String archive = "t_e_log_e_arch_2023010" + d;
            assertEquals(MAPPINGS, ESCientHelper.getMapping(client, archive));
            List<String> copied = new ArrayList<>();
            // The copies are read back in order and must equal the source documents one to five,
            // in order.
            for (JsonElement hit : ESCientHelper.searchAfter(client, archive, 0).getJsonObject().getAsJsonObject("hits").getAsJsonArray("hits")) {
                copied.add(hit.getAsJsonObject().get("_source").toString());
            }
            assertEquals(List.of(doc(d, 1), doc(d, 2), doc(d, 3), doc(d, 4), doc(d, 5)), copied);
        }
    }

    @Test
    void dataCleanDeletesMatchingSourceIndicesOnly() throws Exception {
        // Moving type "1" selects data clean, which deletes without copying.
        ArchiveTaskEntity task = run(ArchiveTaskTypeEnum.DATACLEAN, "1", MATCH_02_03);
        assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
        assertTrue(exists("t_e_log_20230101"));
        assertFalse(exists("t_e_log_20230102"));
        assertFalse(exists("t_e_log_20230103"));
        // The pattern t_e_log* would also match t_e_log_e_arch_ indices, so a single hit shows no
        // archive index was created.
        JsonArray all = ESCientHelper.catIndices(client, "t_e_log*").getJsonObject().getAsJsonArray("result");
        assertEquals(1, all.size());
    }

    @Test
    void filterOutsideOpdateShapesFailsTaskWithLogLine() throws Exception {
        // A lone ">" bound is rejected: the task fails, logs "qfilter config error" under
        // ARCHIVE#PKINSERT, and the day 02 index stays.
        ArchiveTaskEntity task = run(ArchiveTaskTypeEnum.ARCHIVE, "0", "[{'property':'opdate','cp':'>','value':'2023-01-02'}]");
        assertEquals(ArchiveTaskStatusEnum.FAILED, task.getTaskstatus());
        assertEquals(1, (int) DB.query(DBRoute.base, "select count(*) from t_cbs_archi_log where ftaskid = ? and fprogresstype = ? and foperationlog like ?",
                new Object[]{task.getId(), "ARCHIVE#PKINSERT", "%qfilter config error%"}, rs -> { rs.next(); return rs.getInt(1); }));
        assertTrue(exists("t_e_log_20230102"));
    }

    @Test
    void filterMatchComparesWholeDaysOfStrictSuffixes() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // A strict start at 08:00 on 2023-01-02 leaves that day out, while "<=" at 10:00 on
        // 2023-01-15 still takes day 15 in.
        LogEntityQFilterMatch range = new LogEntityQFilterMatch(new QFilter("opdate", ">", f.parse("2023-01-02 08:00"))
                .and("opdate", "<=", f.parse("2023-01-15 10:00")));
        assertFalse(range.isMatch("20230102"));
        assertTrue(range.isMatch("20230103"));
        assertTrue(range.isMatch("20230115"));
        assertFalse(range.isMatch("20230116"));
        // A suffix that is not a real date (day 32) or not all digits never matches.
        assertFalse(range.isMatch("20230132"));
        assertFalse(range.isMatch("2023011x"));
        // With "=" only the suffix of that same day matches.
        LogEntityQFilterMatch day = new LogEntityQFilterMatch(new QFilter("opdate", "=", f.parse("2023-01-05 00:00")));
        assertTrue(day.isMatch("20230105"));
        assertFalse(day.isMatch("20230106"));
    }

    private static String doc(int day, int i) {
        return "{\"FId\":" + (day * 10 + i) + ",\"fopdate\":\"2023-01-0" + day + "\"}";
    }

    /**
     * Queries the live server through the per-test client.
     */
    private boolean exists(String index) throws Exception {
        return ESCientHelper.indicesExists(client, index);
    }

    /**
     * Each call stores a new rule with a generated id. The rows are wrapped in
     * {"bill":{"rows":...}} with quotes made JSON-valid, and the rule is bound to archive database
     * 9101.
     */
    private static long rule(String movingType, String rows) {
        long id = ID.genLongId();
        DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid,fnumber,fentitynumber,fcondition,ffiltertype,fmovingtype,fgroupid)"
                + " values(?,?,?,?,?,?,?)", new Object[]{id, "e_log", "e_log",
                ("{'bill':{'rows':" + rows + "}}").replace('\'', '"'), "bill", movingType, 9101L});
        return id;
    }

    private static ArchiveTaskEntity run(ArchiveTaskTypeEnum type, String movingType, String rows) {
        ArchiveTaskEntity task = new ArchiveTaskEntity();
        task.setEntitynumber("e_log");
        task.setTasktype(type);
        task.setConfigid(rule(movingType, rows));
        // The id returned by insertTask is used to reload the task after start returns, so the
        // returned entity shows the final status.
        long id = ArchiveTaskRepository.get().insertTask(task);
        new TaskContainer(ArchiveService.get(), task, DLock.create("e_log"), RequestContext.get()).start();
        return ArchiveTaskRepository.get().loadTask(id);
    }
}

/*
 * Stores the pieces a task is split into in t_cbs_archi_splittask and moves each piece through
 * task nodes. insertSplitTask writes one row per SplitInfo in a single batch. loadSplitTaskList
 * and loadSplitTask read the rows back through the shared toEntity mapper. setNextTaskNode
 * advances one piece only while it is still at the expected node, and deleteSplitTask removes
 * every piece of a task.
 */
package kd.bos.archive.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class ArchiveSplitTaskRepositoryImpl implements ArchiveSplitTaskRepository {

    public static final ArchiveSplitTaskRepositoryImpl instance = new ArchiveSplitTaskRepositoryImpl();

    private static final String SELECT = "select fid,ftaskid,fentitynumber,ftasknode,findex,fpagesize,fheadpk,ftailpk,fprogresssign"
            + " from t_cbs_archi_splittask ";

    public void deleteSplitTask(long taskId) {
        DB.execute(DBRoute.base, "delete from t_cbs_archi_splittask where ftaskid = ?", new Object[]{taskId});
    }

    public void insertSplitTask(long taskId, String entitynumber, ArchiveTaskNodeEnum taskNode, List<SplitInfo> splitInfos) {
        // Every row gets the same taskId, entity number and starting node. Each row also gets its
        // own generated id, plus the index, page number, page size and primary-key bounds of its
        // SplitInfo.
        String sql = "insert into t_cbs_archi_splittask (fid,ftaskid,fentitynumber,ftasknode,findex,fpagenum,fpagesize,fheadpk,ftailpk,fcreatetime)"
                + " values (?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> paramList = new ArrayList<>(splitInfos.size());
        for (SplitInfo splitInfo : splitInfos) {
            PairPk pairPk = splitInfo.getPairPk();
            // A SplitInfo without a PairPk stores null head and tail keys. Otherwise both keys are
            // stored as text through String.valueOf and come back as strings in toEntity.
            paramList.add(new Object[]{ID.genLongId(), taskId, entitynumber, taskNode.getKey(), splitInfo.getIndex(),
                    splitInfo.getPageNum(), splitInfo.getPageSize(),
                    pairPk == null ? null : String.valueOf(pairPk.getHeadPk()),
                    pairPk == null ? null : String.valueOf(pairPk.getTailPk()), new Date()});
        }
        DB.executeBatch(DBRoute.base, sql, paramList);
    }

    public List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId) {
        // Rows come back ordered by index and then page number, so pieces that share an index stay
        // in page order.
        return DB.query(DBRoute.base, SELECT + "where ftaskid = ? order by findex,fpagenum", new Object[]{taskId}, rs -> {
            List<ArchiveSplitTaskEntity> ret = new ArrayList<>(16);
            while (rs.next()) {
                ret.add(toEntity(rs));
            }
            return ret;
        });
    }

    public ArchiveSplitTaskEntity loadSplitTask(long splitId) {
        return DB.query(DBRoute.base, SELECT + "where fid = ?", new Object[]{splitId}, rs -> rs.next() ? toEntity(rs) : null);
    }

    public boolean setNextTaskNode(long splitId, ArchiveTaskNodeEnum from, ArchiveTaskNodeEnum to) {
        // The where clause on the current node makes this a compare-and-set. It returns false when
        // the piece is missing or another caller already moved it off from, so only one caller
        // wins the transition.
        return DB.update(DBRoute.base, "update t_cbs_archi_splittask set ftasknode = ? where fid = ? and ftasknode = ?",
                new Object[]{to.getKey(), splitId, from.getKey()}) > 0;
    }

    /**
     * Maps the current row without moving the cursor, so callers call rs.next() first.
     * ArchiveTaskNodeEnum.from turns the stored node key back into the enum whose getKey was
     * written.
     */
    private static ArchiveSplitTaskEntity toEntity(ResultSet rs) throws SQLException {
        ArchiveSplitTaskEntity splitTaskEntity = new ArchiveSplitTaskEntity();
        splitTaskEntity.setId(rs.getLong("fid"));
        splitTaskEntity.setTaskid(rs.getLong("ftaskid"));
        splitTaskEntity.setEntitynumber(rs.getString("fentitynumber"));
        splitTaskEntity.setTasknode(ArchiveTaskNodeEnum.from(rs.getString("ftasknode")));
        splitTaskEntity.setIndex(rs.getLong("findex"));
        splitTaskEntity.setPagesize(rs.getLong("fpagesize"));
        splitTaskEntity.setHeadpk(rs.getString("fheadpk"));
        splitTaskEntity.setTailpk(rs.getString("ftailpk"));
        splitTaskEntity.setProgresssign(rs.getString("fprogresssign"));
        return splitTaskEntity;
    }
}

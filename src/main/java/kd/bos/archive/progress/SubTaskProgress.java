/*
 * Tracks the progress of an archive subtask, saving only its serialized state to the subtask table
 * in store and optionally publishing a progress message. It keeps a link to its main task's
 * progress and the name of the table being moved, and both are serialized with it.
 */
package kd.bos.archive.progress;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class SubTaskProgress extends BaseProgress {

    private static final long serialVersionUID = 7930177781750563120L;

    /**
     * Restoring resets the start time, turns on deletion, clears the SQL and counts one more
     * round; unlike MainTaskProgress it leaves continueSharding as saved. taskId, entitynumber and
     * parentSp are set only on a new instance, so a restored one keeps its saved values.
     */
    public static SubTaskProgress of(long taskId, String entitynumber, String s, MainTaskProgress parentSp) {

        SubTaskProgress sp;
        if (s == null || s.trim().length() == 0) {
            sp = new SubTaskProgress();
        } else {
            try {
                SubTaskProgress sp1 = (SubTaskProgress) unserialize(s);
                sp1.tsLastFrom = System.currentTimeMillis();
                sp1.needDel = true;
                sp1.setExecSql(null);
                sp1.runRound++;
                return sp1;
            } catch (Exception e) {
                sp = new SubTaskProgress();
            }
        }
        sp.taskId = taskId;
        sp.entitynumber = entitynumber;
        sp.parentSp = parentSp;
        return sp;
    }

    private String movingTable;
    private MainTaskProgress parentSp;

    public SubTaskProgress() {
        tsLastFrom = System.currentTimeMillis();
    }

    public String getMovingTable() {
        return movingTable;
    }

    public void setMovingTable(String movingTable) {
        this.movingTable = movingTable;
    }

    public MainTaskProgress getParentSp() {
        return parentSp;
    }

    @Override
    public void store(boolean isLog) {
        long segUsed;
        // Same time accounting as MainTaskProgress: the first store after construction or restore
        // counts from tsLastFrom, later ones from the previous store.
        if (tsLastStore == 0) {
            segUsed = System.currentTimeMillis() - tsLastFrom;
        } else {
            segUsed = System.currentTimeMillis() - tsLastStore;
        }
        this.tsUsed += segUsed;
        tsLastStore = System.currentTimeMillis();

        String sql = "update t_cbs_archi_subtask set fprogresssign = ? where fid = ? ";
        Object[] params = new Object[]{progressSign(), taskId};
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(DBRoute.base, sql, params);
        String msg = progress() + "\r\n" + progressDesc();
        if (!StringUtils.isEmpty(execSql)) {
            msg += "\r\n" + execSql;
        }
        if (isLog) {
            ArchiveLogPublish.get().publishLog(taskId, rootId, entitynumber, msg,
                    progressType);
        }
    }
}

/*
 * Tracks the progress of a main archive task and saves it to the task tables. of restores a saved
 * progress string or starts fresh; callers then update fields and call store, which adds elapsed
 * time, writes the serialized state (plus readable progress for a non-split task) and may publish
 * the text as a log. A transient one-permit semaphore is created per instance and handed out
 * through getDeletePKSemaphore.
 */
package kd.bos.archive.progress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class MainTaskProgress extends BaseProgress {

    private static final long serialVersionUID = 3538779506586909042L;

    private boolean curStepExecuted = false;
    private boolean isSplit = false;
    private Date maxModifytime = null;

    /**
     * A blank string gives a new progress for taskId and entitynumber. Otherwise the saved state
     * is restored with a new start time, sharding and deletion switched on, no SQL, and a new
     * semaphore, since transient fields come back null. A restored object keeps its own saved
     * taskId and entitynumber; if restoring fails, a new progress is built instead.
     */
    public static MainTaskProgress of(long taskId, String entitynumber, String s) {
        MainTaskProgress sp;
        if (s == null || s.trim().length() == 0) {
            sp = new MainTaskProgress();
        } else {
            try {
                MainTaskProgress sp1 = (MainTaskProgress) unserialize(s);
                sp1.tsLastFrom = System.currentTimeMillis();
                sp1.continueSharding = true;
                sp1.needDel = true;
                sp1.setExecSql(null);
                sp1.deletePKSemaphore = new Semaphore(1);
                return sp1;
            } catch (Exception e) {
                sp = new MainTaskProgress();
            }
        }
        sp.taskId = taskId;
        sp.entitynumber = entitynumber;
        return sp;
    }

    private transient Semaphore deletePKSemaphore = new Semaphore(1);

    public MainTaskProgress() {
        tsLastFrom = System.currentTimeMillis();
    }

    public Semaphore getDeletePKSemaphore() {
        return deletePKSemaphore;
    }

    public Date getMaxModifytime() {
        return maxModifytime;
    }

    public void setMaxModifytime(Date maxModifytime) {
        this.maxModifytime = maxModifytime;
    }

    public boolean isCurStepExecuted() {
        return curStepExecuted;
    }

    public void setCurStepExecuted(boolean curStepExecuted) {
        this.curStepExecuted = curStepExecuted;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean split) {
        isSplit = split;
    }

    @Override
    public void store(boolean isLog) {
        // Time accounting example: start at 1000 ms, first store at 5000 adds 4000, next store at
        // 7000 adds 2000; this runs before progressSign so the saved state includes the new total.
        long segUsed;
        if (tsLastStore == 0) {
            segUsed = System.currentTimeMillis() - tsLastFrom;
        } else {
            segUsed = System.currentTimeMillis() - tsLastStore;
        }
        this.tsUsed += segUsed;
        tsLastStore = System.currentTimeMillis();

        StringBuilder sql = new StringBuilder();
        sql.append("update ");
        List<Object> params = new ArrayList<>();
        // A split task saves only its serialized state in the split-task table; other tasks also
        // save the readable progress and description.
        if (isSplit) {
            sql.append(" t_cbs_archi_splittask set fprogresssign = ? ");
            params.add(progressSign());
        } else {
            sql.append(" t_cbs_archi_task set fprogress = ?, fprogressdesc = ?, fprogresssign = ? ");
            params.add(progress());
            String desc = progressDesc();
            // Caps the description at 2000 characters: 1997 kept plus three dots.
            params.add(desc.length() > 2000 ? desc.substring(0, 1997) + "..." : desc);
            params.add(progressSign());
        }
        sql.append(" where fid = ? ");
        params.add(taskId);
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true),
                params.toArray());
        // 记录进度
        String msg = progress() + "\r\n" + progressDesc();
        // Appends the last executed SQL when one is set; of clears it after a restore.
        if (!StringUtils.isEmpty(execSql)) {
            msg += "\r\n" + execSql;
        }
        if (isLog) {
            // 记录进度
            ArchiveLogPublish.get().publishLog(taskId, rootId, entitynumber,
                    msg, progressType);
        }
    }
}

/*
 * Holds the shared progress state of an archive task: rounds run, accumulated run time, the last
 * primary key reached, sharding and delete flags, and up to three levels of description. The whole
 * object is saved as a Base64 string of Java serialization (progressSign), which subclasses write
 * in store and restore through unserialize, so every non-transient field survives a restart.
 * tsLastStore is transient and comes back as 0. progress and progressDesc build the readable texts
 * saved alongside it.
 */
package kd.bos.archive.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.archive.ArchiveLogable;
import kd.bos.bundle.BosRes;
import kd.bos.exception.KDExceptionKit;
import kd.bos.xdb.util.DateUtil;

abstract class BaseProgress implements IProgress, Serializable, ArchiveLogable {

    private static final long serialVersionUID = -8345327702729155660L;
    protected long taskId;
    protected String entitynumber;
    protected int runRound = 0;
    /**
     * Milliseconds of work summed across store calls and restarts; formatUsedTS turns it into
     * text.
     */
    protected long tsUsed = 0;
    /**
     * Start of the current run in epoch milliseconds; progress shows it and store measures the
     * first time slice from it.
     */
    protected long tsLastFrom = 0;
    protected boolean continueSharding = false;
    protected boolean needDel = false;
    protected Object toPk = null;
    protected long movingShardingIndex = -1;
    /**
     * Time of the last store in this process; because it is transient it is 0 after restore, which
     * makes store measure the first slice from tsLastFrom.
     */
    protected transient long tsLastStore = 0;
    protected long rootId;
    protected String progressType;
    protected String execSql;
    /**
     * Keys p1, p2 and p3 hold a nested description; a null value removes the key instead of
     * storing null.
     */
    protected Map<String, Object> progressDescMap = new HashMap<>();

    /**
     * 获取本次处理到的主键
     */
    @Override
    public Object getToPk() {
        return toPk;
    }

    @Override
    public void setToPk(Object toPk) {
        this.toPk = toPk;
    }

    public long getMovingShardingIndex() {
        return movingShardingIndex;
    }

    public void setMovingShardingIndex(long movingShardingIndex) {
        this.movingShardingIndex = movingShardingIndex;
    }

    @Override
    public void setProgressDesc(String key, Object value) {
        if (value == null) {
            progressDescMap.remove(key);
        } else {
            progressDescMap.put(key, value);
        }
    }

    /**
     * Setting a higher level clears the levels below it, so a stale p2 or p3 never describes a new
     * p1; setProgressDesc_2 likewise clears p3.
     */
    @Override
    public void setProgressDesc_1(Object value) {
        setProgressDesc("p1", value);
        setProgressDesc_2(null);
        setProgressDesc_3(null);
    }

    @Override
    public void setProgressDesc_2(Object value) {
        setProgressDesc("p2", value);
        setProgressDesc_3(null);
    }

    @Override
    public void setProgressDesc_3(Object value) {
        setProgressDesc("p3", value);
    }

    public void incRunRound() {
        runRound++;
    }

    public long getRootId() {
        return rootId;
    }

    public void setRootId(long rootId) {
        this.rootId = rootId;
    }

    public String getProgressType() {
        return progressType;
    }

    public void setProgressType(String progressType) {
        this.progressType = progressType;
    }

    public String getExecSql() {
        return execSql;
    }

    @Override
    public void setExecSql(String execSql) {
        this.execSql = execSql;
    }


    /**
     * @see kd.bos.archive.progress.IProgress#isNeedDel()
     */
    @Override
    public boolean isNeedDel() {
        return needDel;
    }

    /**
     * @see kd.bos.archive.progress.IProgress#setNeedDel(boolean)
     */
    @Override
    public void setNeedDel(boolean needDel) {
        this.needDel = needDel;
    }

    /**
     * Example: tsUsed 3725000 gives s 3725, m 62, h 1, and with the default pattern "1h2min5s";
     * anything under 1000 ms shows as 0s.
     */
    public String formatUsedTS() {
        // 去掉毫秒
        long s = tsUsed / 1000;
        if (s < 60) {
            return BosRes.get("bos-archive", "ArchiveProgress_1", "{0}s", new Object[]{
                    s
            });
        }

        long m = s / 60;

        if (m < 60) {
            return BosRes.get("bos-archive", "ArchiveProgress_2", "{0}min{1}s", new Object[]{
                    m, s % 60
            });
        }

        long h = m / 60;
        return BosRes.get("bos-archive", "ArchiveProgress_3", "{0}h{1}min{2}s", new Object[]{
                h, m % 60, s % 60
        });
    }

    public String progressDesc() {
        return progressDescMap.toString();
    }

    public String progressSign() {
        return serialize();
    }

    /**
     * Writes this object and everything reachable through its non-transient fields; any error is
     * rethrown as an unchecked exception.
     */
    public String serialize() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(this);
            os.flush();
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * Reverse of serialize; the result is cast only to BaseProgress, and callers cast again to
     * their own subclass.
     */
    public static BaseProgress unserialize(String s) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
            ObjectInputStream is = new ObjectInputStream(in);
            return (BaseProgress) is.readObject();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * 是否继续分片处理
     *
     * @return true、分片处理
     */
    public boolean isContinueSharding() {
        // Needs both the flag and a recorded key, so sharding stops when no key has been reached
        // even if the flag is set.
        return continueSharding && toPk != null;
    }

    public void setContinueSharding(boolean continueSharding) {
        this.continueSharding = continueSharding;
    }

    /**
     * Shows the run count, the used time and the start of the current run to the second.
     */
    public String progress() {
        return BosRes.get("bos-archive", "ArchiveProgress_0",
                "Executed {0} times, elapsed time {1}, last start time {2}", new Object[]{
                        runRound, formatUsedTS(),
                        DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tsLastFrom))
                });
    }

    @Override
    public abstract void store(boolean isLog);

    /**
     * The no-argument form always publishes the log message as well as saving.
     */
    @Override
    public void store() {
        store(true);
    }
}

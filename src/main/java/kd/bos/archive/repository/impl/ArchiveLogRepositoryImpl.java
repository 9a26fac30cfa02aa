/*
 * Writes and reads archive log rows in the base database. The field-based insertLog stamps, trims
 * and wraps a message into an ArchiveLogBody, then passes it to the body-based insertLog. That
 * method builds the insert and adds the frootId column only once the log table is upgraded. The
 * two loadLatestLog methods return the row with the highest fid for a task or for an entity
 * number.
 */
package kd.bos.archive.repository.impl;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveLogEntity;
import kd.bos.archive.entity.ArchiveLogUpgradUtil;
import kd.bos.archive.mq.ArchiveLogBody;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.util.DateUtil;

public class ArchiveLogRepositoryImpl implements ArchiveLogRepository, ArchiveLogable {

    public static final ArchiveLogRepositoryImpl instance = new ArchiveLogRepositoryImpl();

    public void insertLog(long taskId, long rootId, String entityName, String logStr, String progresstype) {
        // A null progress type is stored as a single space.
        if (null == progresstype) {
            progresstype = " ";
        }
        SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The timestamp prefix is 26 characters, and the length limit below counts it, so a
        // 1400-character message keeps only its first 1307 characters.
        logStr = "[" + sdf.format(new Date()) + "] " + logStr;
        long id = ID.genLongId();
        int maxLength = 1333;
        if (logStr.length() > maxLength) {
            logStr = logStr.substring(0, maxLength);
        }
        // The body's date comes from a second new Date(), so it can differ slightly from the
        // timestamp in the prefix.
        ArchiveLogBody logBody = new ArchiveLogBody(id, taskId, rootId, entityName, logStr, progresstype, new Date());
        this.insertLog(logBody);
        // The info line is reached only after insertLog returns, and it holds the trimmed text.
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("ArchiveLog, taskId:{0}, entitynumber:{1}, progresstype:{2}, log:{3}", taskId, entityName, progresstype, logStr));
        }
    }

    public void insertLog(ArchiveLogBody logBody) {
        // 这里使用动态SQL，日志表升级后才写入frootid
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>(10);
        params.add(logBody.getId());
        params.add(logBody.getTaskId());
        params.add(logBody.getEntityName());
        params.add(logBody.getLog());
        params.add(logBody.getProgresstype());
        params.add(logBody.getDate());
        sql.append("insert into t_cbs_archi_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime");
        // The column list and the placeholder list must grow together: frootId and its value are
        // both appended last, after the six fixed parameters.
        if (ArchiveLogUpgradUtil.isUpgraded()) {
            sql.append(",frootId");
        }
        sql.append(") values (?,?,?,?,?,?");
        if (ArchiveLogUpgradUtil.isUpgraded()) {
            sql.append(",?");
            params.add(logBody.getRootId());
        }
        sql.append(")");
        // Runs with the dialect marker and the no-sharding hint from ArchiveUtil.wrapSQL.
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), params.toArray(new Object[params.size()]));
    }

    /**
     * Newest is taken to mean the highest fid; returns null when the task has no log rows.
     */
    public ArchiveLogEntity loadLatestLog(long taskid) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select top 1 ");
        sql.append(" fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime ");
        sql.append(" from t_cbs_archi_log where ftaskid = ? ");
        sql.append(" order by fid desc ");
        return DB.query(DBRoute.base, sql.toString(), new Object[]{taskid}, rs -> {
            if (rs.next()) {
                ArchiveLogEntity logEntity = new ArchiveLogEntity();
                logEntity.setId(rs.getLong("fid"));
                logEntity.setTaskid(rs.getLong("ftaskid"));
                logEntity.setEntitynumber(rs.getString("fentitynumber"));
                logEntity.setOperationlog(rs.getString("foperationlog"));
                logEntity.setProgresstype(rs.getString("fprogresstype"));
                logEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
                return logEntity;
            }
            return null;
        });
    }

    /**
     * Works the same way as the task lookup but is keyed by entity number, and returns null when
     * no row matches.
     */
    public ArchiveLogEntity loadLatestLog(String entityNumber) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select top 1 ");
        sql.append(" fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime ");
        sql.append(" from t_cbs_archi_log where fentitynumber = ? ");
        sql.append(" order by fid desc ");
        return DB.query(DBRoute.base, sql.toString(), new Object[]{entityNumber}, rs -> {
            if (rs.next()) {
                ArchiveLogEntity logEntity = new ArchiveLogEntity();
                logEntity.setId(rs.getLong("fid"));
                logEntity.setTaskid(rs.getLong("ftaskid"));
                logEntity.setEntitynumber(rs.getString("fentitynumber"));
                logEntity.setOperationlog(rs.getString("foperationlog"));
                logEntity.setProgresstype(rs.getString("fprogresstype"));
                logEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
                return logEntity;
            }
            return null;
        });
    }
}

/*
 * Sends archive progress and error text as queue messages: publishLog stamps and trims the text,
 * may also write it to the local log, wraps it in an ArchiveLogBody and publishes its JSON through
 * a publisher for "bos" and kd.bos.archive.mq.ArchiveServiceLog. One shared instance is exposed
 * through get. Failures inside publishLog are caught and logged rather than thrown, so logging
 * does not abort the archive task calling it.
 */
package kd.bos.archive.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.id.ID;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.xdb.util.DateUtil;

public class ArchiveLogPublish implements ArchiveLogable {

    public static final ArchiveLogPublish instance = new ArchiveLogPublish();

    public static ArchiveLogPublish get() {
        return instance;
    }

    @Deprecated
    public void publishLog(long taskId, String entitynumber, String logStr, String progressType) {
        // Older form without a root id; it passes 0 as the root id.
        publishLog(taskId, 0L, entitynumber, logStr, progressType);
    }

    public void publishLog(long taskId, long rootId, String entitynumber, String logStr, String progresstype) {
        try {
            if (null == progresstype) {
                progresstype = "";
            }
            // The prefix "[yyyy-MM-dd HH:mm:ss.SSS] " adds 26 characters, so after the cut below
            // at most 1307 characters of the caller's text survive.
            SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            logStr = "[" + sdf.format(new Date()) + "] " + logStr;
            long id = ID.genLongId();
            int maxLength = 1333;


            if (logStr.length() > maxLength) {
                logStr = logStr.substring(0, maxLength);
            }

            if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
                log.info(MessageFormat.format(
                        "ArchiveServiceLog ArchiveLogPublish  entitynumber:{0}, taskId:{1}, progresstype:{2}, log:{3}",
                        entitynumber, taskId, progresstype, logStr));
            }

            // A new publisher is created on every call and closed in the finally block, so none is
            // held between calls.
            MessagePublisher pub = MQFactory.get().createSimplePublisher(
                    "bos", "kd.bos.archive.mq.ArchiveServiceLog");
            try {
                ArchiveLogBody logBody = new ArchiveLogBody(id, taskId, rootId, entitynumber, logStr, progresstype, new Date());
                ObjectMapper objectMapper = new ObjectMapper();
                String message = objectMapper.writeValueAsString(logBody);
                pub.publish(message);
            } catch (Throwable e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format(
                        "ArchiveServiceLog ArchiveLogPublish publishOperationLog error inner, entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                        entitynumber, taskId, sw.toString());
                log.error(error, e);
            } finally {
                pub.close();
            }
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format(
                    "ArchiveServiceLog ArchiveLogPublish publishOperationLog error outter, entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    entitynumber, taskId, sw.toString());
            log.error(error, e);
        }
    }
}

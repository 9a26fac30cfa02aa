/*
 * Runs a chain of checks in a fixed order (rule present, rule of SYNC moving type, destination URL
 * set, destination connection alive) and stops at the first one that fails. That failure's message
 * becomes one runtime exception, which also carries the entity number, task id and region.
 */
package kd.bos.archive.sync;

import java.sql.Connection;
import java.text.MessageFormat;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.util.StringUtils;

/**
 * Checks, before a sync task's chain is linked, that its rule and destination can be written to.
 */
public class DestinationVerify {

    public static void verify(WriterConfiguration configuration) throws Exception {
        ArchiveConfigEntity configEntity = configuration.getConfigEntity();
        String error = null;
        if (configEntity == null) {
            error = "sync rule not found";
        } else if (configEntity.getMovingType() != ArchiveConfigMovingTypeEnum.SYNC) {
            error = "moving type of the rule is not SYNC: " + configEntity.getMovingType();
        } else if (StringUtils.isBlank(configuration.getDestJdbcUrl())) {
            error = "no destination jdbcUrl in setting archive.sync.destination";
        } else {
            // The connection is opened only to be tested and is closed by try-with-resources.
            // isValid waits at most 5 seconds, and any failure to open becomes an unreachable
            // message instead of escaping.
            try (Connection con = configuration.getDestConnection()) {
                if (!con.isValid(5)) {
                    error = "destination connection is not valid";
                }
            } catch (Exception e) {
                error = "destination unreachable: " + e.getMessage();
            }
        }
        if (error != null) {
            // Region is read only when the rule exists, so a missing rule still yields this
            // message.
            throw ExceptionUtil.asRuntimeException(new RuntimeException(MessageFormat.format(
                    "ArchiveTaskHandler DestinationVerify failed, entitynumber:{0}, taskId:{1}, region:{2}, errorinfo:{3}",
                    configuration.getEntitynumber(), configuration.getTaskEntity().getId(),
                    configEntity == null ? null : configEntity.getRegion(), error)));
        }
    }
}

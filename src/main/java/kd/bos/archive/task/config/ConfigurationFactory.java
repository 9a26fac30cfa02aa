/*
 * Picks the configuration object for an archive task. A sync task always gets the writer
 * configuration. A log entity gets the Elasticsearch configuration when the data-center ES server
 * has log storage enabled. Every other task falls back to the database configuration.
 */
package kd.bos.archive.task.config;

import kd.bos.archive.ArchiveReflectUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;

public class ConfigurationFactory {

    public static BaseConfiguration createConfig(ArchiveTaskEntity taskEntity){
        // ARCHIVESYNC always gets the writer configuration, even for a log entity.
        if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVESYNC){
            return new WriterConfiguration(taskEntity);
        }
        // 是否为日志存储在ElasticSearch中
        if (ArchiveReflectUtil.isLogEntity(taskEntity.getEntitynumber()) && ESConfig.getDcESServer().isEslogEnable()) {
            return new ESConfiguration(taskEntity);
        } else {
            // Reached for non-log entities, and for log entities whenever ES log storage is
            // disabled.
            return new DBConfiguration(taskEntity);
        }

    }

}

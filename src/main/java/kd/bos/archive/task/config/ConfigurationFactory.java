package kd.bos.archive.task.config;

import kd.bos.archive.ArchiveReflectUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;

public class ConfigurationFactory {

    /**
     * Log entities go to ElasticSearch only while ES log storage is enabled. Otherwise they take
     * the same route as any other entity.
     */
    public static BaseConfiguration createConfig(ArchiveTaskEntity taskEntity){
        // 是否为日志存储在ElasticSearch中
        if (ArchiveReflectUtil.isLogEntity(taskEntity.getEntitynumber()) && ESConfig.getDcESServer().isEslogEnable()) {
            return new ESConfiguration(taskEntity);
        } else {
            // ARCHIVESYNC always gets the writer configuration. Every other non-ES task type falls
            // back to the database configuration.
            if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVESYNC){
                return new WriterConfiguration(taskEntity);
            }
            return new DBConfiguration(taskEntity);
        }

    }

}

/*
 * Builds lowercase index-name prefixes from the main table. The source prefix is the table plus
 * "_"; the archive prefix adds the archive route and logic suffix plus "_".
 */
package kd.bos.archive.task.service.elasticsearch;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.task.config.ESConfiguration;

/**
 * Names of the dated log indices: a prefix followed by the 8-digit date (yyyyMMdd). Source indices
 * are named after the entity's alias, archive indices also after the archive route, so that both
 * may live in one cluster.
 */
public class IndexNameUtil {

    public static String getTableIndexPrefix(ESConfiguration cfg, boolean isArchive) {
        String prefix = cfg.getMainTable() + "_";
        if (isArchive) {
            ArchiveConfigEntity configEntity = cfg.getConfigEntity();
            prefix += configEntity.getArchiveRoute() + configEntity.getLogicSuffix() + "_";
        }
        return prefix.toLowerCase();
    }

    /**
     * The date suffix is appended as given after the lowercased prefix, so it is not lowercased:
     * table T_LOG with suffix s gives t_log_s on the source side.
     */
    public static String getTableIndex(ESConfiguration cfg, String dateSuffix, boolean isArchive) {
        return getTableIndexPrefix(cfg, isArchive) + dateSuffix;
    }
}

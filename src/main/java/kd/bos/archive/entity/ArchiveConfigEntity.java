/*
 * Holds one archive rule: entity, filter condition, plugin, filter and moving types, archive route
 * and its type, region, target type and suffixes. toArchiveConfigs turns the rule into a list of
 * per-table ArchiveConfig through ArchiveConfigUtil. getGroupConfigs groups that list as parent to
 * children, and the other two helpers take the multimap it returns. getSortConfigKey orders the
 * parents by level, and getReverseKeyConfigs maps each child table back to its parent.
 */
package kd.bos.archive.entity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.archive.ArchiveConfigUtil;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;

/**
 * An archive rule (t_cbs_archi_config) with the route of its archive database.
 */
public class ArchiveConfigEntity {

    private long id;
    private String entitynumber;
    private String condition;
    private String archivePlugin;
    private ArchiveConfigFilterTypeEnum filterType;
    private ArchiveConfigMovingTypeEnum movingType;
    private String archiveRoute;
    private ArchiveRouteType routeType;
    private String region;
    private String targetType;
    private int suffix;
    /**
     * Starts as an empty string, so toArchiveConfigs gets "" rather than null unless a caller sets
     * otherwise.
     */
    private String logicSuffix = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setArchivePlugin(String archivePlugin) {
        this.archivePlugin = archivePlugin;
    }

    public ArchiveConfigFilterTypeEnum getFilterType() {
        return filterType;
    }

    public void setFilterType(ArchiveConfigFilterTypeEnum filterType) {
        this.filterType = filterType;
    }

    public ArchiveConfigMovingTypeEnum getMovingType() {
        return movingType;
    }

    public void setMovingType(ArchiveConfigMovingTypeEnum movingType) {
        this.movingType = movingType;
    }

    public String getArchiveRoute() {
        return archiveRoute;
    }

    public void setArchiveRoute(String archiveRoute) {
        this.archiveRoute = archiveRoute;
    }

    public ArchiveRouteType getRouteType() {
        return routeType;
    }

    public void setRouteType(ArchiveRouteType routeType) {
        this.routeType = routeType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public int getSuffix() {
        return suffix;
    }

    public void setSuffix(int suffix) {
        this.suffix = suffix;
    }

    public String getLogicSuffix() {
        return logicSuffix;
    }

    public void setLogicSuffix(String logicSuffix) {
        this.logicSuffix = logicSuffix;
    }

    /**
     * Builds a new list on each call from the entity number, route and logic suffix; the list is
     * not cached here.
     */
    public List<ArchiveConfig> toArchiveConfigs() {
        return ArchiveConfigUtil.toArchiveConfigs(entitynumber, archiveRoute, logicSuffix);
    }

    /**
     * Parent table config to its direct children, in list order; a table without children is no key.
     */
    public Multimap<ArchiveConfig, ArchiveConfig> getGroupConfigs(List<ArchiveConfig> configs) {
        // LinkedListMultimap keeps keys and values in the order they were put, so each parent's
        // children stay in list order.
        Multimap<ArchiveConfig, ArchiveConfig> multimap = LinkedListMultimap.create();
        for (ArchiveConfig config : configs) {
            // Only child configs are added, each under its parent; a root config shows up only as
            // a key.
            if (config instanceof ChildrenArchiveConfig) {
                multimap.put(((ChildrenArchiveConfig) config).getParent(), config);
            }
        }
        return multimap;
    }

    /**
     * The parent configs by level, then table: parents first, descendingSet() gives children first.
     */
    public TreeSet<ArchiveConfig> getSortConfigKey(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
        // Orders by level, then table name. Two parents with the same level and table count as
        // equal here, so only one of them is kept. Example: A(level 0, t_a), C(1, t_c), B(1, t_b)
        // sort as A, B, C.
        TreeSet<ArchiveConfig> sortKey = new TreeSet<>(Comparator.comparingInt(ArchiveConfig::getLevel).thenComparing(ArchiveConfig::getTable));
        sortKey.addAll(multimap.keySet());
        return sortKey;
    }

    /**
     * Child table to its parent config.
     */
    public Map<String, ArchiveConfig> getReverseKeyConfigs(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
        // Sized to the number of parent–child pairs.
        Map<String, ArchiveConfig> reverseKeyMap = new HashMap<>(multimap.size());
        for (Map.Entry<ArchiveConfig, ArchiveConfig> entry : multimap.entries()) {
            // If the same child table appears under two parents, the later pair overwrites the
            // earlier one.
            reverseKeyMap.put(entry.getValue().getTable(), entry.getKey());
        }
        return reverseKeyMap;
    }

}

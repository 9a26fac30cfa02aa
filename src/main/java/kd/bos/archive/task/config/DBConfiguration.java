/*
 * Builds, once and eagerly in the constructor, everything a database-backed archive task reads
 * later through getters. That covers the config entity, the derived archive configs with their
 * grouping, sort order and reverse-key map, the source and target routes, cascade parent/child
 * settings and index definitions. The config entity is assembled by hand for unarchive and
 * data-sync tasks and loaded from the repository for archive and clean tasks. The sharding methods
 * list the main table's shard indexes against the source route and walk them in ascending order.
 * After construction, the task entity, the max modify time and the index config can still be
 * replaced through their methods.
 */
package kd.bos.archive.task.config;

import com.google.common.collect.Multimap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 数据库归档任务初始化时的配置对象
 */
public final class DBConfiguration extends BaseConfiguration {

    /**
     * Target database for archived rows. It is null for DATACLEAN tasks, and equals the entity's
     * own route when the config names "cur_database".
     */
    private DBRoute archiveRoute;
    /**
     * Destination of the data move: the archive route for every task type except UNARCHIVE, where
     * it is the entity's own route.
     */
    private DBRoute toRoute;
    private ArchivePlugin archivePlugin;
    /**
     * Built from the config entity. The element at position 0 is taken as the main config, so the
     * list must not be empty.
     */
    private List<ArchiveConfig> configs;
    /**
     * Grouping, sort order and reverse-key lookup are all derived by the config entity from this
     * multimap, in that order.
     */
    private Multimap<ArchiveConfig,ArchiveConfig> multimap;
    private TreeSet<ArchiveConfig> sortKey;
    private Map<String, ArchiveConfig> reverseKeyMap;
    private ArchiveConfig mainArchiveConfig;
    /**
     * Cached result of isXdbEntity(), computed last in the constructor because it needs mainTable.
     */
    private boolean isXdb;
    // 级联配置
    private ArchiveCascadeConfigEntity cascadeConfigEntity;
    /**
     * Loaded only when this entity has a cascade config that is not the root.
     */
    private ArchiveCascadeConfigEntity parentCascadeConfigEntity;
    private List<ArchiveCascadeConfigEntity> childCascadeConfigs;
    // 索引配置
    private ArchiveIndexConfigEntity indexConfigEntity;
    /**
     * Left null when no index properties are configured; otherwise it holds one definition per
     * property, in the same order.
     */
    private ArchiveIndexDefine[] archiveIndexDefines;
    //移动数据时的最大修改时间
    private Date maxModifytime = null;
    //拆分表临时数据清理使用的信号量
    private transient Semaphore splitTempCleanSemaphore = new Semaphore(1);

    public DBConfiguration(ArchiveTaskEntity taskEntity) {
        super(taskEntity);
        this.taskEntity = taskEntity;
        this.entitynumber = taskEntity.getEntitynumber();
        // For UNARCHIVE, the config id points at an archive entity record, not an archive config.
        // A fresh config entity is built with suffix 0 and the DB route type. Child tasks
        // (parentid not 0) keep the task's own entity number, while root tasks take it from the
        // entity record.
        if(ArchiveTaskTypeEnum.UNARCHIVE == taskEntity.getTasktype()){
            ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get().loadArchiveEntity(taskEntity.getConfigid());
            this.configEntity = new ArchiveConfigEntity();
            configEntity.setSuffix(0);
            if(taskEntity.getParentid() != 0L){
                configEntity.setEntitynumber(taskEntity.getEntitynumber());
            }else{
                configEntity.setEntitynumber(entityEntity.getEntitynumber());
            }
            configEntity.setArchiveRoute(entityEntity.getArchiveRoute());
            configEntity.setRouteType(ArchiveRouteType.DB);
        }else if(ArchiveTaskTypeEnum.DATASYNC == taskEntity.getTasktype()){
            ArchiveConfigEntity parentEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
            this.configEntity = new ArchiveConfigEntity();
            configEntity.setSuffix(0);
            configEntity.setEntitynumber(taskEntity.getEntitynumber());
            configEntity.setArchiveRoute(parentEntity.getArchiveRoute());
        }else if(ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() || ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()){
            ArchiveConfigEntity curConfigEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
            //如果是子对象，基本信息默认为和父对象保持一致
            if(taskEntity.getParentid() != 0L){
                configEntity = new ArchiveConfigEntity();
                configEntity.setEntitynumber(taskEntity.getEntitynumber());
                configEntity.setArchiveRoute(curConfigEntity.getArchiveRoute());
                configEntity.setLogicSuffix(curConfigEntity.getLogicSuffix());
                configEntity.setRouteType(curConfigEntity.getRouteType());
                configEntity.setMovingType(curConfigEntity.getMovingType());
            }else{
                configEntity = curConfigEntity;
            }
            // The suffix is reset to 0 in each of the three branches, including the shared config
            // loaded for a root task.
            configEntity.setSuffix(0);
            // Only a custom filter type produces a plugin. The plugin is cast from the stored
            // condition and may come back null.
            if(ArchiveConfigFilterTypeEnum.CUSTOM == configEntity.getFilterType()){
                archivePlugin = cast2ArchivePlugin(ArchiveUtil.getCondition(configEntity));
                //scheduleintegration callScheduleInfo
                if(ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() && archivePlugin != null){
                    try {
                        archivePlugin.callScheduleInfo(taskEntity.getEntitynumber()
                               ,taskEntity.getId()
                               ,taskEntity.getSchedulercdid()
                               ,configEntity.getArchiveRoute() + configEntity.getLogicSuffix());
                    } catch (Throwable e) {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String error = MessageFormat.format("ArchiveTaskHandler callScheduleInfo error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                             taskEntity.getId(),
                             taskEntity.getEntitynumber(), sw.toString());
                        /*日志打印*/
                        ArchiveUtil.logError(error,e);
                    }
                }
            }
        }
        // An ES route type cannot be handled here. The failure is logged, published to the task
        // log and thrown, so the constructor stops before any route is resolved.
        if (configEntity.getRouteType() == ArchiveRouteType.ES) {
            String error = MessageFormat.format("ArchiveTaskHandler Configuration init Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                 taskEntity.getEntitynumber(), taskEntity.getId(),
                    BosRes.get("bos-archive","DBConfiguration_0","The log form ElasticSearch storage is closed, please check the MC configuration."));
            /*日志打印*/
            ArchiveUtil.logInfo(error);
            ArchiveLogPublish.get().publishLog(taskEntity.getId(),taskEntity.getId(),taskEntity.getEntitynumber(),error,"MOVINGHANDLER");
            throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
        }
        this.configs = configEntity.toArchiveConfigs();
        // Loads the entity's data type by number; its route key gives the entity's own database
        // route.
        this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
        this.route = DBRoute.of(rootDT.getDBRouteKey());
        // DATACLEAN needs no target, so the archive route stays null; the string "cur_database"
        // reuses the source route instead of looking up a new one.
        this.archiveRoute = ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype() ? null : "cur_database".equals(configEntity.getArchiveRoute()) ? route : DBRoute.of(configEntity.getArchiveRoute());
        this.multimap = configEntity.getGroupConfigs(configs);
        this.sortKey = configEntity.getSortConfigKey(multimap);
        this.reverseKeyMap = configEntity.getReverseKeyConfigs(multimap);
        this.mainArchiveConfig = configs.get(0);
        this.mainTable = mainArchiveConfig.getTable();
        // 初始化 父子设置
        cascadeConfigEntity = ArchiveCascadeConfigRepository.get().loadCascadeConfig(entitynumber);
        if(cascadeConfigEntity != null){
            childCascadeConfigs =  ArchiveCascadeConfigRepository.get().loadCascadeChildConfig(entitynumber);
            if(!isCascadeConfigRoot()){
                parentCascadeConfigEntity = ArchiveCascadeConfigRepository.get().loadCascadeConfig(cascadeConfigEntity.getParentnumber());
            }
        }
        // 索引设置
        this.indexConfigEntity = ArchiveIndexConfigRepository.get().loadIndexConfig(entitynumber);
        // Builds definitions only when the index config exists and lists at least one property;
        // each property is resolved against the root data type.
        if (indexConfigEntity != null && indexConfigEntity.getIndicesProperties() != null && indexConfigEntity.getIndicesProperties().length > 0){
            archiveIndexDefines = new ArchiveIndexDefine[indexConfigEntity.getIndicesProperties().length];
            int i = 0;
            for (String p : indexConfigEntity.getIndicesProperties()) {
                archiveIndexDefines[i] = ArchiveUtil.createIndexDefine(p, rootDT);
                i++;
            }
        }

        // UNARCHIVE reverses the direction, reading from the archive route and writing to the
        // entity route. Every other type reads from the entity route and writes to the archive
        // route, which is null for DATACLEAN.
        if(taskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE){
            this.fromRoute = archiveRoute;
            this.toRoute = route;
        }else{
            this.fromRoute = route;
            this.toRoute = archiveRoute;
        }

        this.isXdb = isXdbEntity();

    }

    /**
     * 是否分表对象
     */
    public final boolean isXdbEntity() {
        // True only when XDB is enabled and the main table has a sharding config that is switched
        // on.
        if (DB.isXDBEnable()) {
            ShardingConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfig(mainTable);
            if (mainConfig != null && mainConfig.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取起始分表号
     */
    public final long getFirstShardingIndex() throws Exception {
        // Returns -1 when no shards are listed, whether because XDB is off or the table has none;
        // otherwise it returns the smallest index, since the list comes back sorted.
        List<Long> indexList = getShardingIndexs();
        if (indexList.isEmpty()) {
            return -1L;
        }
        return indexList.get(0);
    }

    public void flushTaskEntity(){
        // Replaces the held task with a fresh load by id, so later reads see the persisted state
        // instead of the copy passed to the constructor.
        this.taskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());
    }

    /**
     * 获取下一个分表号
     *
     * @param curIndex 当前分表号
     */
    public final long getNextShardingIndex(final long curIndex) throws Exception {
        // Finds curIndex in the sorted list and returns its successor, with -1 marking the end.
        // For indexes [0, 1, 2], curIndex 1 sits at position 1 and yields 2, while curIndex 2 is
        // last and yields -1.
        List<Long> indexList = getShardingIndexs();
        if (indexList.isEmpty()) {
            return -1;
        }
        int size = indexList.size();
        int curPosition = 0;

        for (int i = 0; i < size; i++) {
            if (indexList.get(i).longValue() == curIndex) {
                curPosition = i;
                break;
            }
        }

        if (curPosition < size - 1) {
            return indexList.get(curPosition + 1);
        } else {
            return -1;
        }
    }

    /**
     * 获取分表号列表
     */
    public final List<Long> getShardingIndexs() throws Exception {
        if (DB.isXDBEnable()) {
            // Runs the table manager lookup inside an XDB context bound to the source route, so
            // the shards listed are those of the database being read from, which for UNARCHIVE is
            // the archive database.
            return DB.__setupExtContextForUsingXdbTableManager(getFromRoute(), false, () -> {
                TableManager tm = XDBConfig.getTableManager();
                List<String> shardingTables = Arrays.asList(tm.getShardingTable(mainTable));
                List<Long> indexList = new ArrayList<>(1);
                shardingTables.forEach(item -> indexList.add(TableName.of(item).getShardingIndex()));
                // Sorted ascending so the first and next lookups walk the shards in index order.
                Collections.sort(indexList);
                return indexList;
            });
        }
        // With XDB disabled the list is empty, which makes both walkers return -1.
        return new ArrayList<>(1);
    }

    public boolean isCascadeConfigRoot(){
        // False when the entity has no cascade config at all.
        return this.cascadeConfigEntity != null && this.cascadeConfigEntity.isRoot();
    }

    public DBRoute getArchiveRoute() {
        return archiveRoute;
    }

    public DBRoute getToRoute() {
        return toRoute;
    }

    public ArchivePlugin getArchivePlugin() {
        return archivePlugin;
    }

    public List<ArchiveConfig> getConfigs() {
        return configs;
    }

    public Multimap<ArchiveConfig, ArchiveConfig> getMultimap() {
        return multimap;
    }

    public TreeSet<ArchiveConfig> getSortKey() {
        return sortKey;
    }

    public Map<String, ArchiveConfig> getReverseKeyMap() {
        return reverseKeyMap;
    }

    public ArchiveConfig getMainArchiveConfig() {
        return mainArchiveConfig;
    }

    public boolean isXdb() {
        return isXdb;
    }

    public void setMaxModifytime(Date maxModifytime) {
        this.maxModifytime = maxModifytime;
    }

    public Date getMaxModifytime() {
        return maxModifytime;
    }

    public Semaphore getSplitTempCleanSemaphore() {
        return splitTempCleanSemaphore;
    }


    public ArchiveCascadeConfigEntity getCascadeConfigEntity() {
        return cascadeConfigEntity;
    }

    public ArchiveIndexDefine[] getArchiveIndexDefines() {
        return archiveIndexDefines;
    }

    public List<ArchiveCascadeConfigEntity> getChildCascadeConfigs() {
        return childCascadeConfigs;
    }

    public ArchiveCascadeConfigEntity getParentCascadeConfigEntity() {
        return parentCascadeConfigEntity;
    }

    public ArchiveIndexConfigEntity getIndexConfigEntity() {
        return indexConfigEntity;
    }

    public void setIndexConfigEntity(ArchiveIndexConfigEntity indexConfigEntity) {
        // Replaces only the stored config; the index definitions built in the constructor are not
        // rebuilt.
        this.indexConfigEntity = indexConfigEntity;
    }
}

/*
 * Keeps an entity's stored detail records in step with its runtime archive table configurations,
 * and remembers per account whether the detail table exists. initArchiveDeatil picks a path:
 * inside a table-sync context it rewrites the records only when the set of table names differs,
 * otherwise it inserts them once if the entity has none. Both paths take a cluster lock keyed by
 * account and entity with tryLock, so a node that loses skips the work instead of waiting.
 * syncEntityArchiveConfig reads the records back to rebuild an entity's config.
 */
package kd.bos.archive.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveDetailRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mservice.SyncEntityTableContext;
import kd.bos.xdb.sharding.config.AttributeEnum;

/**
 * Initializes and maintains the archive detail records (t_cbs_archi_detail) of an entity.
 */
public class ArchiveDetailUpgradUtil {

    /**
     * One cache entry per account id, created on first use and kept for the life of the process.
     */
    private static final Map<String, UpgradedCache> upgradMap = new ConcurrentHashMap<>();

    /** if t_cbs_archi_detail table exists at ur account, check only once // 每个租户检测一次表t_cbs_archi_detail是否存在即可 */
    static class UpgradedCache{

        /** whether the table existence has been queried */
        private boolean exitsTableLoad = false;

        /** t_cbs_archi_detail table is exits */
        private boolean upgraded = false;

        /**
         * Queries the catalog on the first call only; the answer, true or false, is returned for
         * every later call on this entry.
         */
        public boolean isUpgraded() {

            if(!exitsTableLoad) {
                this.upgraded = DB.exitsTableForManager(DBRoute.base, "t_cbs_archi_detail");
                exitsTableLoad = true;
            }

            return this.upgraded;
        }
    }

    //one account load one time
    public static boolean isUpgraded(){

        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();

        // computeIfAbsent gives each account one entry, so the table check runs once per account,
        // not once per call.
        return upgradMap.computeIfAbsent(accountId, (key)->new UpgradedCache()).isUpgraded();
    }

    public static void initArchiveDeatil(ArchiveConfigEntity configEntity, List<ArchiveConfig> archiveConfigs, boolean isMock){

        String entityNumber = configEntity.getEntitynumber();

        //if table updated at runtime,re-init
        if(SyncEntityTableContext.get() != null){
            // Cheap check outside the lock; the lock is taken only when stored table names differ
            // from the runtime ones.
            if(isRuntimeChange(entityNumber, archiveConfigs)){
                initArchiveDeatilAndReload(entityNumber,configEntity, archiveConfigs, isMock);
            }
        }else {
            initArchiveDetail(entityNumber, configEntity, archiveConfigs, isMock);
        }
    }
    /**
     * if table updated at runtime, delete old,insert new and reload entity config //table update了重新加载
     */
    private static void initArchiveDeatilAndReload(String entityNumber, ArchiveConfigEntity configEntity, List<ArchiveConfig> archiveConfigs, boolean isMock) {

        //Generate cluster-level lock,avoid the loss through the cluster but perform the same operator //生成集群级锁，避免并发集群内执行相同逻辑导致的丢失的问题
        RequestContextInfo rc = RequestContextInfo.get();
        String lockKey = getInitArchiveDetailLockKey(rc.getAccountId(), entityNumber);
        DLock lock = DLock.create(lockKey);
        boolean locked = false;

        try{

            locked = lock.tryLock();
            // Rechecked under the lock because another node may have rewritten the records between
            // the first check and taking the lock.
            if(locked && isRuntimeChange(entityNumber, archiveConfigs)) {

                //delete last config // 删除当前的配置在重新插入
                ArchiveDetailRepository.get().deleteDetail(entityNumber);
                //reinsert new

                insertArchiveDetail(configEntity,archiveConfigs);

                //如果开启了archive表结构变化时自动更新归档配置，则在detail变更后需要通知所有节点刷新配置
                if (ArchiveServiceConfig.isConfigInitFromDetailEnable() && !isMock) {
                    DBArchiveManager.get().notifyReloadArchiveConfig(entityNumber);
                }
            }

            // Mock mode forces the error path after the work is done; a held lock is still released
            // in finally.
            if (isMock) {
                throw new Exception("mock");
            }

        }catch (Exception e){
            ArchiveUtil.logError(String.format("ArchiveDetailUpgradUtil runtimeChange inertArchiveDetail error, entityNumber:%s", entityNumber), e);
            throw ExceptionUtil.wrap(e);
        } finally {
            //unlock only a lock this call holds
            if (locked) {
                lock.unlock();
            }
        }
    }

    private static void initArchiveDetail(String entityNumber, ArchiveConfigEntity configEntity, List<ArchiveConfig> archiveConfigs, boolean isMock) {

        //if entitynumber can found detail , don't run,just return
        long cnt = ArchiveDetailRepository.get().countDetail(entityNumber);
        // A count above zero means the entity is already initialised, so no lock is taken.
        if(cnt > 0){
            return;
        }

        RequestContextInfo rc = RequestContextInfo.get();
        String lockKey = getInitArchiveDetailLockKey(rc.getAccountId(), entityNumber);
        DLock lock = DLock.create(lockKey);
        // If another node holds the lock this call returns without inserting and without error.
        if(lock.tryLock()){
            try{
                // Counted again under the lock since another holder may have inserted in between;
                // mock mode inserts even when records exist and then throws.
                cnt = ArchiveDetailRepository.get().countDetail(entityNumber);
                if(cnt > 0 && !isMock){
                    return;
                }

                insertArchiveDetail(configEntity,archiveConfigs);
                if (isMock) {
                    throw new Exception("mock");
                }
            }catch (Exception e){
                ArchiveUtil.logError(String.format("ArchiveDetailUpgradUtil inertArchiveDetail error, entityNumber:%s", entityNumber), e);
                throw ExceptionUtil.wrap(e);
            } finally {
                //unlock
                lock.unlock();
            }

        }
    }

    /**
     * Builds one detail record per runtime config and inserts them together in a new transaction
     * from TX.requiresNew, separate from any transaction of the caller.
     */
    private static void insertArchiveDetail(ArchiveConfigEntity configEntity, List<ArchiveConfig> runtimeArchiveConfigs) {
        List<ArchiveDetailEntity> detailEntityList = new ArrayList<>(runtimeArchiveConfigs.size());
        for(ArchiveConfig config : runtimeArchiveConfigs){
            ArchiveDetailEntity detailEntity = new ArchiveDetailEntity();
            detailEntityList.add(detailEntity);
            detailEntity.setName(config.getName());
            detailEntity.setEntitynumber(configEntity.getEntitynumber());
            detailEntity.setTablename(config.getTable());
            detailEntity.setLogictablename(config.getLogicTable());
            detailEntity.setPrimarykey(config.getPrimaryKey());
            detailEntity.setLevel(config.getLevel());

            if(config instanceof ChildrenArchiveConfig) {
                ChildrenArchiveConfig childrenTableConfig = (ChildrenArchiveConfig) config;
                detailEntity.setParenttable(childrenTableConfig.getParent().getTable());
                detailEntity.setParentfield(childrenTableConfig.getParentField());
                detailEntity.setJoinfield(childrenTableConfig.getJoinField());
                detailEntity.setPkfield(childrenTableConfig.getPKField());
                // The first matching flag wins in the order lang, group, lk, tc, wb: a config
                // flagged both lang and group is stored as is_lang_table, and one with no flag
                // gets an empty string.
                String attribute = childrenTableConfig.isLangTableConfig() ? AttributeEnum.is_lang_table.name()
                        : childrenTableConfig.isGroupTableConfig() ? AttributeEnum.is_group_table.name()
                        : childrenTableConfig.isLkTableConfig() ? AttributeEnum.is_lk_table.name()
                        : childrenTableConfig.isTcTableConfig() ? AttributeEnum.is_tc_table.name()
                        : childrenTableConfig.isWbTableConfig() ? AttributeEnum.is_wb_table.name() : "";
                detailEntity.setAtrribute(attribute);

            }else{
                // A top-level table has no parent, so its own primary key is stored as the parent
                // field.
                detailEntity.setParentfield(config.getPrimaryKey());
            }
        }

        try(TXHandle txHandle = TX.requiresNew("insertDetail");){
            ArchiveDetailRepository.get().insertDetail(detailEntityList);
        }
    }

    /**
     * Compares the table names as sorted arrays, so order does not matter but counts do: stored
     * [b, a] against runtime [a, b] is no change, [a] against [a, a] is a change, and no stored
     * records against any runtime table is a change.
     */
    private static boolean isRuntimeChange(String entityNumber, List<ArchiveConfig> runtimeArchiveConfigs) {
        List<ArchiveDetailEntity> detailEntityList = ArchiveDetailRepository.get().loadDetailList(entityNumber);

        //must sort // 需要排序
        String[] curTableArray = detailEntityList.stream().map(item -> item.getTablename()).toArray(String[]::new);
        String[] runtimeTableArray = runtimeArchiveConfigs.stream().map(item -> item.getTable()).toArray(String[]::new);

        Arrays.sort(curTableArray);
        Arrays.sort(runtimeTableArray);

        return !Arrays.equals(curTableArray, runtimeTableArray);
    }

    /**
     * Both init paths use this key, so rewriting and first insertion for one account and entity
     * exclude each other: account 1 and entity x give /archive/init_archive/1/x.
     */
    public static String getInitArchiveDetailLockKey(String accountId, String entityName){

        return "/archive/init_archive/" + accountId + "/" + entityName;
    }

    /**
     *  from detail config, init archive entity config //load detail entity config and init archive entity
     */
    public static void syncEntityArchiveConfig(String entityNumber) {
        // Returns at once when archiving is off or the entity has no detail records.
        if(!ArchiveServiceConfig.isEnable()){
            return;
        }

        List<ArchiveDetailEntity> archiveDetailEntities = ArchiveDetailRepository.get().loadDetailList(entityNumber);
        if(archiveDetailEntities == null || archiveDetailEntities.size() <= 0){
            return;
        }

        //is upgraded
        if(isUpgraded()){
            // The stored config is loaded and converted only when the detail table exists for the
            // current account.
            ArchiveConfigEntity archiveConfigEntity = ArchiveConfigRepository.get().loadConfig(entityNumber);
            archiveConfigEntity.toArchiveConfigs();
        }
    }
}

/*
 * isUpgraded looks up or creates the current account's cache entry; that entry's first call runs
 * existColName on the base route and later calls return the kept answer.
 */
package kd.bos.archive.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * 检测归档日志表T_CBS_ARCHI_LOG是否已有FROOTID字段，每个租户检测一次
 *
 *
 */
public class ArchiveLogUpgradUtil {

    private static final Log log = LogFactory.getLog(ArchiveLogUpgradUtil.class);

    private static final Map<String, ArchiveUpgradedCache> upgradMap = new ConcurrentHashMap<>();

    static class ArchiveUpgradedCache{
        /** whether the column existence has been queried */
        private boolean loaded = false;

        /** FROOTID column of T_CBS_ARCHI_LOG exists */
        private boolean upgraded = false;

        /**
         * After the first call the stored answer comes back with no further query, even if the
         * column is added later.
         */
        public boolean isUpgraded() {
            if(!loaded) {
                this.upgraded = existColName("T_CBS_ARCHI_LOG","FROOTID");
                loaded = true;
            }
            return this.upgraded;
        }
    }

    /**
     * Table and column names go into the SQL text as literal values; any returned row means the
     * column exists, no row means it is missing.
     */
    private static boolean existColName(String tableName,String colName){
        // 加nosharding-hint,防止分库
        String sql = NoShardingHint.genNoShardingSQL("SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME='"+tableName+"' AND KSQL_COL_NAME ='"+colName+"'");
        return DB.query(DBRoute.base,sql,rs->{
            if(rs.next()){
                return true;
            }
            return false;
        });
    }

    //one account load one time
    public static boolean isUpgraded(){
        String accountId = RequestContextInfo.get().getAccountId();
        return upgradMap.computeIfAbsent(accountId, (key)->new ArchiveUpgradedCache()).isUpgraded();
    }

}

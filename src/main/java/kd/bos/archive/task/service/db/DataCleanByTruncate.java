/*
 * Truncates whole date shards of a sharded entity that a condition filter covers.
 * cleanByTruncateShardingTable() loads the entity's shard configuration and takes the sharding
 * strategy of its first config. It turns the filter into a range map whose bounds are rounded
 * inward to whole years or months under year- and month-based strategies. truncateShardTable()
 * asks the sharding metadata for the shard tables in that range, drops the suffixes '0' and '_',
 * and truncates the table with each remaining suffix for every configured table. The suffixes
 * handled are returned, and a filter whose head compares with '=' truncates nothing.
 */
package kd.bos.archive.task.service.db;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.mservice.ShardingMetadataService;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.date.DateYearStrategy;
import kd.bos.xdb.tablemanager.TableName;

public class DataCleanByTruncate {

    /**
     * Stateless singleton; every method works only on its arguments.
     */
    private static final DataCleanByTruncate INSTANCE = new DataCleanByTruncate();

    private DataCleanByTruncate(){

    }

    public static DataCleanByTruncate get(){
        return INSTANCE;
    }

    public List<String> cleanByTruncateShardingTable(DBRoute route,
                                  String entitynumber,
                                  QFilter conditionQFilter
    ){
        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entitynumber);
        List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs();
        // The first config is cast to MainTableConfig, so the list must start with the main table;
        // its strategy decides how the bounds are rounded.
        MainTableConfig mainShardingConfig = (MainTableConfig)shardingConfigs.get(0);
        ShardingStrategy shardingStrategy = mainShardingConfig.getShardingStrategy();
        Map<String,Object> params = handleQFilter(conditionQFilter,shardingStrategy);
        return truncateShardTable(route,entitynumber,shardingConfigs,params);
    }


    List<String> truncateShardTable(DBRoute route,String entitynumber, List<ShardingConfig> shardingConfigs,Map<String,Object> params){
        List<String> pendingTruncateIndexList = new ArrayList<>();
        // Null params come from an '=' head filter; then nothing is truncated and an empty list is
        // returned.
        if (params != null && params.size() > 0) {
            // Looks up the physical shard table names that the bounds in params select for this
            // entity.
            List<String> shardingTableNameList = ShardingMetadataService.getInstance().getShardingTableName(entitynumber, params);
            //过滤掉0 和 下划线_,得到需要清理的后缀
            pendingTruncateIndexList = matcheDataTable(shardingTableNameList);
            // Suffixes form the outer loop, so each suffix is truncated in every configured table,
            // the main one and any others, before the next suffix.
            for (String index : pendingTruncateIndexList) {
                for (ShardingConfig shardingConfig : shardingConfigs) {
                    //拼接日期分片使用的表名
                    String oriTable = shardingConfig.getTable();
                    String shardingTableName = TableName.of(oriTable).getShardingTable(index);
                    ActionUtil.truncateTable(route,shardingTableName);
                }
            }
        }
        return pendingTruncateIndexList;
    }

    List<String> matcheDataTable(List<String> shardingTableNameList){
        List<String> pendingTruncateIndexList = new ArrayList<>(10);
        for (String shardingTableName : shardingTableNameList) {
            //拿到该分表的后缀，不能为"0"或者"_"
            String suffix = TableName.of(shardingTableName).getSuffix();
            // Every suffix other than '0' and '_' is kept, in the order the metadata returned
            // them.
            if (!"0".equals(suffix) && !suffix.equals("_")) {
                pendingTruncateIndexList.add(suffix);
            }
        }
        return pendingTruncateIndexList;
    }

    Map<String,Object> handleQFilter(QFilter conditionQFilter,ShardingStrategy shardingStrategy){
        String headCp = conditionQFilter.getCP();
        Map<String, Object> params = null;
        // Otherwise the upper bound is always put under property + '$<', e.g. 'fdate$<', and the
        // lower bound, when one is found, under property + '$' + its own '>' or '>='.
        if (!headCp.equals("=")) {
            QFilter lessThanFilter = extractLessThanFilter(conditionQFilter);
            QFilter largeThanFilter = extractLargeThanFilter(conditionQFilter);
            params = new HashMap<>(2);
            String property = conditionQFilter.getProperty();
            params.put(property + "$" + "<", toFirstDay(shardingStrategy, lessThanFilter));
            if (largeThanFilter != null) {
                params.put(property + "$" + largeThanFilter.getCP(), toPlusFirstDay(shardingStrategy, largeThanFilter));
            }
        }
        return params;
    }

    QFilter extractLessThanFilter(QFilter conditionQFilter){
        QFilter lessThanFilter;
        String headCp = conditionQFilter.getCP();
        String headProperty = conditionQFilter.getProperty();
        Object headValue = conditionQFilter.getValue();
        // A '>' or '>=' head is the lower bound, so the upper value comes from its first nested
        // filter and such a head needs at least one nest; any other head gives the upper value
        // itself, rewritten to '<' whatever its operator, so '<=' becomes '<'.
        if (headCp.equals(">") || headCp.equals(">=")) {
            List<QFilter.QFilterNest> nestList = conditionQFilter.getNests(true);
            lessThanFilter = new QFilter(headProperty, "<", nestList.get(0).getFilter().getValue());
        } else {
            lessThanFilter = new QFilter(headProperty, "<", headValue);
        }
        return lessThanFilter;
    }

    QFilter extractLargeThanFilter(QFilter conditionQFilter){
        QFilter largeThanFilter = null;
        String headCp = conditionQFilter.getCP();
        String headProperty = conditionQFilter.getProperty();
        Object headValue = conditionQFilter.getValue();
        // A '>' or '>=' head is itself the lower bound; for any other head a lower bound is built
        // only when there is exactly one nested filter, from that nest's operator and value but
        // the head's property, and otherwise null is returned.
        if (headCp.equals(">") || headCp.equals(">=")) {
            largeThanFilter = new QFilter(headProperty, headCp, headValue);
        } else {
            List<QFilter.QFilterNest> nestList = conditionQFilter.getNests(true);
            if (nestList.size() == 1) {
                QFilter nestFilter = nestList.get(0).getFilter();
                String nestCp = nestFilter.getCP();
                Object nestValue = nestList.get(0).getFilter().getValue();
                largeThanFilter = new QFilter(headProperty, nestCp, nestValue);
            }
        }
        return largeThanFilter;
    }

    /**
     * Rounds the upper bound down to midnight, in the system zone, on the first day of its year or
     * month, so the '<' key leaves out a period the end only partly reaches; e.g. an end on the
     * 17th of a month under a month strategy becomes the 1st of that month. The filter value must
     * be a java.util.Date.
     */
    Date toFirstDay(ShardingStrategy shardingStrategy,QFilter endFilter){
        Date afterHanded;
        if(shardingStrategy instanceof DateYearStrategy) {
            Date endDate = (Date)endFilter.getValue();
            LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate firstDayOfYearEnd = endLocalDate.with(TemporalAdjusters.firstDayOfYear());
            afterHanded = Date.from(firstDayOfYearEnd.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }else if(shardingStrategy instanceof DateMonthSrategy){
            Date endDate = (Date)endFilter.getValue();
            LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate firstDayOfMonthEnd = endLocalDate.with(TemporalAdjusters.firstDayOfMonth());
            afterHanded = Date.from(firstDayOfMonthEnd.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }else{
            // Strategies other than year or month pass the bound through unchanged.
            afterHanded = (Date)endFilter.getValue();
        }
        return afterHanded;
    }

    /**
     * Under a month strategy, '>=' the 17th of a month becomes the 1st of the following month, and
     * '>' midnight on the 1st also moves to the following month because only '>=' keeps a period
     * start.
     */
    Date toPlusFirstDay(ShardingStrategy shardingStrategy, QFilter startFilter){
        Date afterHanded;
        if(shardingStrategy instanceof DateYearStrategy) {
            Date startDate = (Date)startFilter.getValue();
            LocalDate startLocalDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // A ">=" start at midnight on the first day of its year or month is kept; any later
            // start, or ">", moves to the next period's first day so a partly covered period is
            // left alone.
            LocalDate firstDayOfYearStart = isPeriodStart(startFilter, startLocalDate.with(TemporalAdjusters.firstDayOfYear())) ?
                    startLocalDate : startLocalDate.plusYears(1).with(TemporalAdjusters.firstDayOfYear());
            // When the start is kept, startLocalDate is already the first day of the year, so this
            // gives back the same midnight the filter held.
            afterHanded = Date.from(firstDayOfYearStart.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }else if(shardingStrategy instanceof DateMonthSrategy){
            Date startDate = (Date)startFilter.getValue();
            LocalDate startLocalDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate firstDayOfMonthStart = isPeriodStart(startFilter, startLocalDate.with(TemporalAdjusters.firstDayOfMonth())) ?
                    startLocalDate : startLocalDate.plusMonths(1).with(TemporalAdjusters.firstDayOfMonth());
            afterHanded = Date.from(firstDayOfMonthStart.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }else{
            // Strategies other than year or month pass the bound through unchanged.
            afterHanded = (Date)startFilter.getValue();
        }
        return afterHanded;
    }

    /**
     * Whether the lower bound takes in the whole period from periodStart: ">=" its first instant.
     */
    private boolean isPeriodStart(QFilter startFilter, LocalDate periodStart) {
        // periodStart is turned into epoch milliseconds in the same system zone used to derive it,
        // so a start even one millisecond after midnight fails the test.
        return ">=".equals(startFilter.getCP()) && ((Date) startFilter.getValue()).getTime()
                == periodStart.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

}

// Stand-in for the platform class kd.bos.xdb.sharding.strategy.date.DateMonthSrategy: one shard per month.
package kd.bos.xdb.sharding.strategy.date;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class DateMonthSrategy implements ShardingStrategy {
}

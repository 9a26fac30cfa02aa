// Stand-in for the platform class kd.bos.xdb.sharding.strategy.date.DateYearStrategy: one shard per year.
package kd.bos.xdb.sharding.strategy.date;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class DateYearStrategy implements ShardingStrategy {
}

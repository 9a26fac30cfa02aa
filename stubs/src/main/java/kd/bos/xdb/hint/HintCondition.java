// Stand-in for the platform class kd.bos.xdb.hint.HintCondition: a condition that routes a query to a shard.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String field;
    private final FilterType filterType;
    private final Object value;

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field;
        this.filterType = filterType;
        this.value = value;
    }
}

// Stand-in for the platform class kd.bos.xdb.hint.HintCondition: signatures only; sharding is off.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType filterType, Object value) {
    }
}

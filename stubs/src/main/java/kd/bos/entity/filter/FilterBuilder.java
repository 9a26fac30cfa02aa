// Stand-in for the platform class kd.bos.entity.filter.FilterBuilder: turns a FilterCondition into a QFilter.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** First row is the head, each later row a nest (AND, or OR when "or"); no rows match all. */
    public void buildFilter() {
        qFilter = null;
        List<FilterCondition.FilterRow> rows = condition == null ? null : condition.getRows();
        if (rows == null || rows.isEmpty()) {
            qFilter = new QFilter("1", "=", 1);
            return;
        }
        for (FilterCondition.FilterRow row : rows) {
            Object value = toValue(row.getProperty(), row.getValue());
            if (qFilter == null) {
                qFilter = new QFilter(row.getProperty(), row.getCp(), value);
            } else if (row.isOr()) {
                qFilter.or(row.getProperty(), row.getCp(), value);
            } else {
                qFilter.and(row.getProperty(), row.getCp(), value);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private Object toValue(String property, Object value) {
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object v : (Collection<?>) value) {
                list.add(toValue(property, v));
            }
            return list;
        }
        IDataEntityProperty dp = entityType.getProperties().get(property);
        if (value == null || dp == null || dp.getPropertyType() == null) {
            return value;
        }
        Class<?> type = dp.getPropertyType();
        String s = value.toString().trim();
        if (type == Date.class) {
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad date for " + property + ": " + s, e);
            }
        } else if (type == Long.class) {
            return Long.valueOf(s);
        } else if (type == Integer.class) {
            return Integer.valueOf(s);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(s);
        }
        return s;
    }
}

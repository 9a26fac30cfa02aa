// Stand-in for the platform class kd.bos.orm.query.QFilter: a condition on an entity property with nested
// conditions, folded left to right: ((head) AND|OR (nest1)) AND|OR (nest2)...
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.and, n.filter.copy()));
        }
        return c;
    }

    public QFilter and(String property, String cp, Object value) {
        nests.add(new QFilterNest(true, new QFilter(property, cp, value)));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new QFilterNest(false, new QFilter(property, cp, value)));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getCP() {
        return cp;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean all) {
        return nests;
    }

    /**
     * The SQL WHERE text of this filter on dt's table: property names become the column aliases (a name
     * dt lacks is written as is), values are appended to params for the "?" marks.
     */
    public String toSql(IDataEntityType dt, List<Object> params) {
        String sql = "(" + condition(dt, params) + ")";
        for (QFilterNest n : nests) {
            sql = "(" + sql + (n.and ? " AND " : " OR ") + n.filter.toSql(dt, params) + ")";
        }
        return sql;
    }

    private String condition(IDataEntityType dt, List<Object> params) {
        IDataEntityProperty dp = dt.getProperties().get(property);
        String col = dp == null ? property : dp.getAlias();
        String op = cp.trim().toLowerCase();
        if (op.equals("in")) {
            Collection<?> vs = (Collection<?>) value;
            if (vs.isEmpty()) {
                return "1 = 0";
            }
            params.addAll(vs);
            return col + " " + op + " (" + String.join(",", Collections.nCopies(vs.size(), "?")) + ")";
        }
        params.add(value);
        return col + " " + op + " ?";
    }

    public static class QFilterNest {

        private final boolean and;
        private final QFilter filter;

        QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}

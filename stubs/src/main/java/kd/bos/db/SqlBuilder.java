// Stand-in for the platform class kd.bos.db.SqlBuilder: SQL fragments with their parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... params) {
        sql.append(fragment);
        this.params.addAll(Arrays.asList(params));
        return this;
    }

    /** Appends {@code field IN (?,...)}; an empty collection matches nothing. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        if (values.isEmpty()) {
            sql.append("1 = 0");
            return this;
        }
        sql.append(field).append(" IN (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}

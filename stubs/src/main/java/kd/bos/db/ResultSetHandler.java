// Stand-in for the platform interface kd.bos.db.ResultSetHandler: reads a JDBC result set.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}

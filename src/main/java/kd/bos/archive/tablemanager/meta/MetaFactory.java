/*
 * Hands out one shared Imeta for every route. It lists a table's columns by name only, taken from
 * TableManager.queryColumnDefs, so a missing table gives an empty list.
 */
package kd.bos.archive.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.tablemanager.TableManager;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * 表结构元数据查询工厂
 */
public class MetaFactory {

    private static final Imeta meta = (route, table) -> {
        List<Column> columns = new ArrayList<>();
        for (TableManager.ColumnDef def : TableManager.get().queryColumnDefs(route, table)) {
            columns.add(new Column(def.getName()));
        }
        return columns;
    };

    public static Imeta getMeta(DBRoute route) {
        return meta;
    }
}

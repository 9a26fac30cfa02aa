package kd.bos.archive.tablemanager.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * 表结构元数据查询
 */
public interface Imeta {

    /**
     * 表的字段，表不存在时为空列表
     */
    List<Column> queryColumns(DBRoute route, String table);
}

// Stand-in for the platform class kd.bos.orm.ORM: entity types by (dotted) name and queries turned into SQL on the
// entity's route.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** "bill", "bill.entry", "bill.entry.subentry": later segments name the item types of collection properties. */
    public IDataEntityType getDataEntityType(String name) {
        String[] segs = name.split("\\.");
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(segs[0]);
        for (int i = 1; i < segs.length; i++) {
            IDataEntityType item = null;
            for (IDataEntityProperty dp : dt.getProperties()) {
                IDataEntityType t = dp instanceof ICollectionProperty ? ((ICollectionProperty) dp).getItemType() : null;
                if (t != null && t.getName().equalsIgnoreCase(segs[i])) {
                    item = t;
                }
            }
            if (item == null) {
                throw new IllegalArgumentException("entity type not found: " + name);
            }
            dt = item;
        }
        return dt;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        IDataEntityType dt = getDataEntityType(entityName);
        String[] order = orderBy.trim().split("\\s+", 2);
        List<Object> params = new ArrayList<>();
        String sql = "select " + column(dt, selectFields) + " \"" + selectFields + "\" from " + dt.getAlias()
                + where(dt, filters, params)
                + " order by " + column(dt, order[0]) + (order.length > 1 ? " " + order[1] : "")
                + " FETCH FIRST " + top + " ROWS ONLY";
        return DB.queryDataSet(algoKey, DBRoute.of(dt.getDBRouteKey()), sql, params.toArray());
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows with their main-table properties; a basedata reference is loaded as its row (null when empty or 0). */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        IDataEntityType dt = getDataEntityType(entityName);
        List<IDataEntityProperty> props = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (IDataEntityProperty dp : dt.getProperties()) {
            if ((dp instanceof ISimpleProperty || dp instanceof IComplexProperty) && !ORMUtil.isDbIgnore(dp)
                    && (dp.getTableGroup() == null || dp.getTableGroup().isEmpty())) {
                props.add(dp);
                cols.add(dp.getAlias());
            }
        }
        List<Object> params = new ArrayList<>();
        String sql = "select " + String.join(", ", cols) + " from " + dt.getAlias() + where(dt, filters, params);
        DynamicObjectCollection ret = new DynamicObjectCollection();
        try (DataSet ds = DB.queryDataSet("ORM.query", DBRoute.of(dt.getDBRouteKey()), sql, params.toArray())) {
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject();
                for (int i = 0; i < props.size(); i++) {
                    obj.set(props.get(i).getName(), row.get(i));
                }
                ret.add(obj);
            }
        }
        for (IDataEntityProperty dp : props) {
            if (dp instanceof IComplexProperty) {
                IDataEntityType ref = ((IComplexProperty) dp).getComplexType();
                for (DynamicObject obj : ret) {
                    Object v = obj.get(dp.getName());
                    boolean empty = v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0);
                    obj.set(dp.getName(), empty ? null : queryOne(ref.getName(),
                            new QFilter(ref.getPrimaryKey().getName(), "=", v).toArray()));
                }
            }
        }
        return ret;
    }

    private static String where(IDataEntityType dt, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (QFilter f : filters) {
            parts.add(f.toSql(dt, params));
        }
        return parts.isEmpty() ? "" : " where " + String.join(" AND ", parts);
    }

    private static String column(IDataEntityType dt, String property) {
        IDataEntityProperty dp = dt.getProperties().get(property);
        return dp == null ? property : dp.getAlias();
    }
}

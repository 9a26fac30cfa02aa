/*
 * Reaches entity-layer classes by reflection: a static initializer resolves the classes and
 * methods once by name and caches them in static fields. Each public method then uses those
 * handles to test for a log entity, read an entity's display name, gather referenced base-data
 * names, or turn a serialized filter into a QFilter. Failures are rethrown through
 * ExceptionUtil.wrap.
 */
package kd.bos.archive;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Set;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ArchiveReflectUtil {

    private static Class<?> logBillEntityType;

    private static Class<?> filterBuilder;

    private static Class<?> filterCondition;

    private static Class<?> mainEntityType;

    private static Class<?> basedataProp;

    private static Class<?> flexProp;

    private static Method getDataEntityType;

    private static Method getDisplayName;

    private static Method buildFilter;

    private static Method getQFilter;

    private static Method getComplexType;


    static {
        // Every handle is resolved here before any method can run, and a single missing class or
        // method aborts class initialization, so no method runs with only some handles filled.
        try {
            logBillEntityType = Class.forName("kd.bos.entity.LogBillEntityType");
            filterBuilder = Class.forName("kd.bos.entity.filter.FilterBuilder");
            buildFilter = filterBuilder.getMethod("buildFilter");
            getQFilter = filterBuilder.getMethod("getQFilter");
            filterCondition = Class.forName("kd.bos.entity.filter.FilterCondition");
            mainEntityType = Class.forName("kd.bos.entity.MainEntityType");
            getDataEntityType
                    = Class.forName("kd.bos.entity.EntityMetadataCache").getMethod("getDataEntityType", String.class);
            getDisplayName = Class.forName("kd.bos.entity.MainEntityType").getMethod("getDisplayName");
            basedataProp = Class.forName("kd.bos.entity.property.BasedataProp");
            getComplexType = basedataProp.getMethod("getComplexType");
            flexProp = Class.forName("kd.bos.entity.property.FlexProp");
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Boolean isLogEntity(String entityNumber) {
        IDataEntityType itemDT = ORM.create().getDataEntityType(entityNumber);
        Class<?> cls = itemDT.getClass();
        // True when the runtime class of the type returned by ORM is the log bill entity class or
        // a subclass of it.
        if (logBillEntityType.isAssignableFrom(cls)) {
            return true;
        }
        return false;
    }

    public static String getDisplayName(String entityNumber) {
        try {
            // getDataEntityType is static, so it is invoked with a null receiver; getDisplayName
            // is then called on the returned type and its result converted with toString.
            Object obj = getDataEntityType.invoke(null, entityNumber);
            return getDisplayName.invoke(obj).toString();
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * <p>
     * 收集与实体同库（且不在基础库上）的基础资料名称
     * </p>
     *
     * @param baseSet 基础数据的名称(number)
     */
    public static void collectBaseDataName(IDataEntityType dt, Set<String> baseSet, DBRoute entityDB) {
        DataEntityPropertyCollection properties = dt.getProperties();
        for (IDataEntityProperty dp : properties) {
            // Only base-data properties that are not flex properties are resolved, and their
            // referenced entity type is read through getComplexType.
            if (basedataProp.isAssignableFrom(dp.getClass()) && !flexProp.isAssignableFrom(dp.getClass())) {
                try {
                    IDataEntityType entityType = (IDataEntityType) getComplexType.invoke(dp);
                    DBRoute baseDataDB = DBRoute.of(entityType.getDBRouteKey());
                    // A referenced base data is kept only when it uses the entity's own route and
                    // that route is not the base route; repeats collapse because baseSet is a Set.
                    if (baseDataDB.equals(entityDB) && !baseDataDB.equals(DBRoute.base)) {
                        String baseName = entityType.getName();
                        baseSet.add(baseName);
                    }
                } catch (Exception e) {
                    throw ExceptionUtil.wrap(e);
                }
            } else if (dp instanceof ICollectionProperty && !(dp instanceof DynamicLocaleProperty)) {
                IDataEntityType itemType = ((ICollectionProperty) dp).getItemType();
                collectBaseDataName(itemType, baseSet, entityDB);
            }
        }
    }

    public static QFilter parse2QFilter(String entityNumber, String filter) {
        try {
            // The constructor is looked up on each call; the JSON filter text is deserialized into
            // a FilterCondition and paired with the entity's type.
            Constructor<?> constructor = filterBuilder.getConstructor(mainEntityType, filterCondition);
            Object filterBuilderObj = constructor.newInstance(getDataEntityType.invoke(null, entityNumber),
                    SerializationUtils.fromJsonString(filter, filterCondition));
            // buildFilter is run before getQFilter so the builder has produced its QFilter by the
            // time it is read.
            buildFilter.invoke(filterBuilderObj);
            return (QFilter) getQFilter.invoke(filterBuilderObj);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}

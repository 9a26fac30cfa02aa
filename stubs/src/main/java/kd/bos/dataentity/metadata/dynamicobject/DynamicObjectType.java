// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a table-backed type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String alias;
    private final String dbRouteKey;
    private final IDataEntityType parent;
    private final ISimpleProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** The primary key becomes the first property. */
    public DynamicObjectType(String name, String alias, String dbRouteKey, IDataEntityType parent,
            ISimpleProperty primaryKey) {
        this.name = name;
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
        this.parent = parent;
        this.primaryKey = primaryKey;
        properties.add(primaryKey);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }
}

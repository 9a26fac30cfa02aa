// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a property read from entity JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String tableGroup;
    private final Class<?> propertyType;
    private final boolean dbIgnore;
    private final boolean dbIgnoreRefBaseData;

    protected DynamicProperty(JSONObject def, Class<?> propertyType) {
        this.name = def.getString("name");
        this.alias = def.getString("alias");
        this.tableGroup = def.getString("tableGroup");
        this.propertyType = propertyType;
        this.dbIgnore = def.getBooleanValue("dbIgnore");
        this.dbIgnoreRefBaseData = def.getBooleanValue("dbIgnoreRefBaseData");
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
    public String getTableGroup() {
        return tableGroup;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public boolean isDbIgnoreRefBaseData() {
        return dbIgnoreRefBaseData;
    }
}

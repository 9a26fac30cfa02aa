// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty: a plain column.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty(JSONObject def, Class<?> propertyType) {
        super(def, propertyType);
    }
}

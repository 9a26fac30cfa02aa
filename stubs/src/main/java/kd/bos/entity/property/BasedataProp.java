// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to a basedata entity ("ref").
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty implements IComplexProperty {

    private final String ref;

    public BasedataProp(JSONObject def) {
        super(def, Long.class);
        this.ref = def.getString("ref");
    }

    @Override
    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(ref);
    }
}

// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp: a multi-select basedata field, kept in its own table.
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(JSONObject def, IDataEntityType itemType) {
        super(def, itemType);
    }
}

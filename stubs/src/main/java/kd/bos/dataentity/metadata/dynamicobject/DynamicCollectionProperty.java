// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty: an entry.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private final IDataEntityType itemType;

    public DynamicCollectionProperty(JSONObject def, IDataEntityType itemType) {
        super(def, null);
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }
}

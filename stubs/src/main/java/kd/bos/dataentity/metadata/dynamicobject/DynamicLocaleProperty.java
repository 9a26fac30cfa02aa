// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty: multilingual texts.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {

    public DynamicLocaleProperty(JSONObject def) {
        super(def, null);
    }
}

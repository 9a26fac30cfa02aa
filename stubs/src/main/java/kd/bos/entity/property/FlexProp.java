// Stand-in for the platform class kd.bos.entity.property.FlexProp: a flexible-field reference.
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class FlexProp extends BasedataProp {

    public FlexProp(JSONObject def) {
        super(def);
    }
}

// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils: JSON bean binding.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }
}

// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: loads entities from classpath metadata/<number>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private static final Map<String, Class<?>> TYPES = Map.of("long", Long.class, "int", Integer.class,
            "string", String.class, "date", Date.class, "decimal", BigDecimal.class);

    public static MainEntityType getDataEntityType(String number) {
        return CACHE.computeIfAbsent(number.toLowerCase(), k -> load(number));
    }

    /** Null when the entity has no tracker. */
    public static LinkSetElement getLinkSet(String number) {
        return getDataEntityType(number).linkSet;
    }

    private static MainEntityType load(String number) {
        JSONObject d = JSON.parseObject(read(number));
        String route = d.getString("dbRouteKey");
        ISimpleProperty pk = pk(d);
        MainEntityType t = "log".equals(d.getString("kind"))
                ? new LogBillEntityType(d.getString("name"), d.getString("alias"), route, pk)
                : new MainEntityType(d.getString("name"), d.getString("alias"), route, pk);
        t.displayName = d.getString("displayName");
        JSONObject ls = d.getJSONObject("linkSet");
        if (ls != null) {
            t.linkSet = new LinkSetElement(ls.getString("trackerTable"), ls.getString("wbSnapTable"));
        }
        addProperties(t, d, route);
        return t;
    }

    private static String read(String number) {
        ClassLoader cl = EntityMetadataCache.class.getClassLoader();
        InputStream in = cl.getResourceAsStream("metadata/" + number + ".json");
        if (in == null) {
            in = cl.getResourceAsStream("metadata/" + number.toLowerCase() + ".json");
        }
        if (in == null) {
            throw new IllegalArgumentException("entity metadata not found: " + number);
        }
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ISimpleProperty pk(JSONObject d) {
        JSONObject p = d.getJSONObject("pk");
        return new DynamicSimpleProperty(p, TYPES.getOrDefault(p.getString("type"), Long.class));
    }

    private static void addProperties(DynamicObjectType t, JSONObject d, String route) {
        JSONArray ps = d.getJSONArray("properties");
        for (int i = 0; ps != null && i < ps.size(); i++) {
            JSONObject p = ps.getJSONObject(i);
            String type = p.getString("type");
            IDataEntityProperty dp;
            if ("basedata".equals(type)) {
                dp = new BasedataProp(p);
            } else if ("flex".equals(type)) {
                dp = new FlexProp(p);
            } else if ("locale".equals(type)) {
                dp = new DynamicLocaleProperty(p);
            } else if ("entry".equals(type) || "linkentry".equals(type) || "mulbasedata".equals(type)) {
                JSONObject it = p.getJSONObject("item");
                String name = it.getString("name");
                String alias = it.getString("alias");
                DynamicObjectType item = "entry".equals(type) ? new EntryType(name, alias, route, t, pk(it))
                        : "linkentry".equals(type) ? new LinkEntryType(name, alias, route, t, pk(it))
                        : new DynamicObjectType(name, alias, route, t, pk(it));
                addProperties(item, it, route);
                dp = "mulbasedata".equals(type) ? new MulBasedataProp(p, item) : new DynamicCollectionProperty(p, item);
            } else {
                dp = new DynamicSimpleProperty(p, TYPES.getOrDefault(type, String.class));
            }
            t.getProperties().add(dp);
        }
    }
}

// Stand-in for the platform class kd.bos.entity.MainEntityType: a business entity loaded by EntityMetadataCache.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    String displayName;

    LinkSetElement linkSet;

    public MainEntityType(String name, String alias, String dbRouteKey, ISimpleProperty primaryKey) {
        super(name, alias, dbRouteKey, null, primaryKey);
    }

    public Object getDisplayName() {
        return new LocaleString(displayName);
    }
}

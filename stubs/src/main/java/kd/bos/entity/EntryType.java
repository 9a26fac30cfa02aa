// Stand-in for the platform class kd.bos.entity.EntryType: an entry (child table) of an entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType implements IEntryType {

    public EntryType(String name, String alias, String dbRouteKey, IDataEntityType parent, ISimpleProperty primaryKey) {
        super(name, alias, dbRouteKey, parent, primaryKey);
    }
}

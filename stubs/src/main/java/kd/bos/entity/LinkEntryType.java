// Stand-in for the platform class kd.bos.entity.LinkEntryType: the entry holding an entity's source links.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name, String alias, String dbRouteKey, IDataEntityType parent,
            ISimpleProperty primaryKey) {
        super(name, alias, dbRouteKey, parent, primaryKey);
    }
}

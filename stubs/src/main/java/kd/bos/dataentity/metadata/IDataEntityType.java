// Stand-in for the platform interface kd.bos.dataentity.metadata.IDataEntityType: an entity or entry type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    String getAlias();

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    String getDBRouteKey();
}

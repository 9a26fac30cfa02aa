// Stand-in for the platform class kd.bos.orm.impl.ORMConfiguration.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class ORMConfiguration {

    public static IDataEntityType innerGetDataEntityType(String entityName, Object ignored) {
        return ORM.create().getDataEntityType(entityName);
    }
}

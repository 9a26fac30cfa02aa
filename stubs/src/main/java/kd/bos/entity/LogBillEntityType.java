// Stand-in for the platform class kd.bos.entity.LogBillEntityType: an entity whose rows are log records.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class LogBillEntityType extends MainEntityType {

    public LogBillEntityType(String name, String alias, String dbRouteKey, ISimpleProperty primaryKey) {
        super(name, alias, dbRouteKey, primaryKey);
    }
}

// Stand-in for the platform class kd.bos.orm.impl.ORMUtil: the entity JSON's dbIgnore flags.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORMUtil {

    public static boolean isDbIgnore(IDataEntityProperty dp) {
        return dp instanceof DynamicProperty && ((DynamicProperty) dp).isDbIgnore();
    }

    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
        return dp instanceof DynamicProperty && ((DynamicProperty) dp).isDbIgnoreRefBaseData();
    }
}

// Stand-in for the platform interface kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    String getTableGroup();

    Class<?> getPropertyType();
}

// Stand-in for the platform interface kd.bos.dataentity.metadata.IComplexProperty: a reference to another entity.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}

// Stand-in for the platform interface kd.bos.dataentity.metadata.ISimpleProperty.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}

// Stand-in for the platform interface kd.bos.dataentity.metadata.ICollectionProperty: rows of an item type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}

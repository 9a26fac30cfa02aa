// Stand-in for the platform interface kd.bos.dataentity.metadata.IEntryType: marks an entry type.
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
}

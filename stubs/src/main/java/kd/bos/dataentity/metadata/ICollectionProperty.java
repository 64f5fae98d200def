// Stand-in for the host platform's interface: a property holding a list of data entities.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}

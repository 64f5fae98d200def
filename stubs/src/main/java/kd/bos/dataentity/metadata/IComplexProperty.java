// Stand-in for the host platform's interface: a property holding one nested data entity.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}

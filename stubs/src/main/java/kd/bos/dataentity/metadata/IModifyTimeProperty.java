// Stand-in for the host platform's interface: the property of an entity that holds when a row
// was last modified.
package kd.bos.dataentity.metadata;

public interface IModifyTimeProperty extends IDataEntityProperty {
}

// Stand-in for the host platform's interface: the property of an entity that holds who last
// modified a row.
package kd.bos.dataentity.metadata;

public interface IModifierProperty extends IDataEntityProperty {
}

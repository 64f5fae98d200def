// Stand-in for the host platform's interface: supplies the default value of a field for new rows
// of a data model (a model service).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDefValueProvider {
    /** The field's default value, or null when this provider has none for it. */
    Object getDefValue(IDataEntityProperty prop);
}

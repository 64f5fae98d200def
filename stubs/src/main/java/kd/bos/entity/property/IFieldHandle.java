// Stand-in for the host platform's interface: a designed field of an entity (simple or
// referencing), with its default value and whether a conversion may fill it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;

public interface IFieldHandle {
    /** The value a new row gets in the field: the model's default value provider's, else the field's own. */
    static Object getFieldDefaultValue(IDataModel model, IDataEntityProperty prop) {
        IDefValueProvider provider = model == null ? null : model.getService(IDefValueProvider.class);
        if (provider != null) {
            Object value = provider.getDefValue(prop);
            if (value != null) {
                return value;
            }
        }
        return prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDefaultValue() : null;
    }

    /** Whether a convert rule may map a value to the field (every designed field may). */
    default boolean isConvertTote() {
        return true;
    }
}

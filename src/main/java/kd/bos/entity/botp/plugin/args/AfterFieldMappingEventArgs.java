package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * The arguments of the convert event raised after every field value of the target bills is mapped.
 */
public class AfterFieldMappingEventArgs extends AbstractConvertTargetEventArgs {

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        // Holds no state of its own. The field values are already mapped into the bills that the
        // base carries.
        super(targetExtDataEntitySet, fldProperties);
    }
}

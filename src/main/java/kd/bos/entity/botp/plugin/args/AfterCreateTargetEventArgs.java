package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * The arguments of the convert event raised after the target bills and their entry rows are created, before field values are mapped.
 */
public class AfterCreateTargetEventArgs extends AbstractConvertTargetEventArgs {

    public AfterCreateTargetEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        // Carries only the base's target bills and field properties. Nothing here lets a plugin
        // cancel the step.
        super(targetExtDataEntitySet, fldProperties);
    }
}

package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * The arguments of the convert event raised after the link rows of the target bills are written.
 */
public class AfterCreateLinkEventArgs extends AbstractConvertTargetEventArgs {

    public AfterCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        // Hands the target bills and field properties to the base unchanged. This event adds
        // nothing a plugin can set.
        super(targetExtDataEntitySet, fldProperties);
    }
}

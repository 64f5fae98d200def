package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * The arguments of the last convert event, raised when the target bills of a rule are complete
 * (before they are saved or returned). A plugin may add bills to the set or put another set in
 * its place; the engine goes on with the set it finds here.
 */
public class AfterConvertEventArgs extends AbstractConvertTargetEventArgs {

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        super(targetExtDataEntitySet, fldProperties);
    }

    /**
     * Overridden only to make the inherited setter public, so a plugin can replace the whole set.
     * A null passed here is stored as is.
     */
    @Override
    public void setTargetExtDataEntitySet(ExtendedDataEntitySet targetExtDataEntitySet) {
        super.setTargetExtDataEntitySet(targetExtDataEntitySet);
    }
}

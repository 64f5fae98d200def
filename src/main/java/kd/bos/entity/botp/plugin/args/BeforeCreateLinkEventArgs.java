package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/**
 * The arguments of the convert event raised before the link rows of the target bills are
 * written; a plugin that cancels it keeps the target bills from being linked to their sources.
 */
public class BeforeCreateLinkEventArgs extends AbstractConvertTargetEventArgs {
    /**
     * False by default, so links are written unless a plugin sets this. It is the only value a
     * plugin can change here.
     */
    private boolean cancel;

    public BeforeCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        super(targetExtDataEntitySet, fldProperties);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

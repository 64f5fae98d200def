package kd.bos.service.botp.convert.actions;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * Sets the form the pushed target bills are shown with: the target bill's own form, unless an
 * earlier rule of the conversion already chose one.
 */
public class BuildPushLayoutAction extends AbstractConvertAction {

    public BuildPushLayoutAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // The first rule that runs sets the form. Later rules of the same conversion keep it, so
        // all pushed bills share one form.
        if (StringUtils.isBlank(resultManager.getTargetBillFormId())) {
            resultManager.setTargetBillFormId(context.getTargetMainType().getName());
        }
    }
}

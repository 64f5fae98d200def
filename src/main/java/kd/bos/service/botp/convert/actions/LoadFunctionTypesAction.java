package kd.bos.service.botp.convert.actions;

import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * Loads the function library that the rule's formulas and conditions are evaluated with, fresh for
 * each rule.
 */
public class LoadFunctionTypesAction extends AbstractConvertAction {

    public LoadFunctionTypesAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // Only the common functions are loaded. The library is set on this rule's context on every
        // run of the action.
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        ruleContext.setFuncLib(FunctionManage.get(functionTypes));
    }
}

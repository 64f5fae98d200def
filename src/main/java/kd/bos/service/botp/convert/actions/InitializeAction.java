package kd.bos.service.botp.convert.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.business.datamodel.DrawDataModel;

/**
 * Prepares a rule for the steps that follow: the compiler of the rule (the run condition is
 * compiled with it before the rest of the rule) and the data model of the target bill that the
 * target bills are built in.
 */
public class InitializeAction extends AbstractConvertAction {

    public InitializeAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // Later actions reach the rule's compiler through ruleContext.getRuleCompiler(), so this
        // action has to run before them.
        ruleContext.setRuleCompiler(new ConvertRuleCompiler(ruleContext));
        ruleContext.setModelProxy(createDataModel());
    }

    private DrawDataModel createDataModel() {
        // The service map is passed empty.
        Map<Class<?>, Object> services = new HashMap<>();
        // The model is built for the target main entity, named by its number.
        String targetEntityNumber = context.getTargetMainType().getName();
        // A page id of its own, so the model shares no page state with another rule or request.
        String pageId = UUID.randomUUID().toString();
        return new DrawDataModel(targetEntityNumber, pageId, services);
    }
}

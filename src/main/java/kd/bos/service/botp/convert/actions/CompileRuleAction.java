package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;

/**
 * Compiles the rule's policies (link entities, main org and bill type, attachment panels, field
 * mapping, data filter and grouping), then the select string the link entity's source rows are
 * read with.
 */
public class CompileRuleAction extends AbstractConvertAction {

    public CompileRuleAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        ConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        ruleCompiler.compilePolicys();
        // Order kept: the policies first, then the link entity's select string from the same
        // compiler.
        ruleCompiler.getLinkEntityMap().compileSelectString(ruleContext);
    }
}

package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * Builds the filters the source rows are read with, from the rows selected for this rule: by bill,
 * entry or sub-entry id, at the level the rows were selected at.
 */
public class BuildQueryParameterAction extends AbstractConvertAction {

    public BuildQueryParameterAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // With no rows selected for this rule there is nothing to read, so the next action is
        // asked to skip and no filter is compiled.
        if (ruleContext.getSelectedRows().isEmpty()) {
            setSkipNextAction(true);
            return;
        }
        ruleContext.getRuleCompiler().getLinkEntityMap().compileQFilter(ruleContext, ruleContext.getSelectedRows());
    }
}

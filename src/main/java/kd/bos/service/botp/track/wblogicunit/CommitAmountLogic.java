package kd.bos.service.botp.track.wblogicunit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.helper.WRuleItemCompiler;
import kd.bos.service.botp.track.WriteBackContext;

/**
 * Writes each item's value into its source commit field on each loaded source row it is to write
 * now (added, subtracted or written over as the item says, rounded to the field's scale), then
 * tells the plugins (afterCommitAmount).
 */
public class CommitAmountLogic extends AbstractWriteBackLogic {

    public CommitAmountLogic(WriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules) {
        for (WRule wRule : wRules) {
            WRuleCompiler ruleCompiler = getRuleCompiler(wRule);
            WRuleItemCompiler itemCompiler = getItemCompiler(wRule);
            // An item without an item compiler writes nothing and fires no event.
            if (itemCompiler == null) {
                continue;
            }
            // Only the rows to write now are used, not every row the item links to.
            for (WSRow wsRow : wRule.getExecuteSourceRows().values()) {
                DynamicObject srcRow = wsRow.getSrcActiveRow();
                // A source row that is not loaded is skipped: nothing is written and no event
                // fires.
                if (srcRow == null) {
                    continue;
                }
                // The item compiler writes through the model, so the model must point at this row
                // first.
                rowDataModel.setRowContext(srcRow);
                itemCompiler.doWriteBack(writeBackContext, rowDataModel, wsRow);

                // The event carries val, the real value and the cover value as the wsRow holds
                // them after the write.
                AfterCommitAmountEventArgs eventArgs = new AfterCommitAmountEventArgs(ruleCompiler.getRule(),
                        getSrcSubMainType(), getSrcEntity(rowDataModel), srcRow, getTargetEntity(), getTargetRow(wRule),
                        itemCompiler.getItem().getSourceCommitFieldKey(), wsRow.getVal(), wsRow.getRealVal(),
                        wsRow.getCVal());
                getPlugInProxy().fireAfterCommitAmount(eventArgs);
            }
        }
    }
}

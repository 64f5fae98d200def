package kd.bos.service.botp.track.wblogicunit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.BillCloseItem;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.helper.WRuleCompiler;

/**
 * Sets the close status of each source row a rule with row closing (an entry close field) wrote
 * to: the close status when the rule's close condition holds on the row after the write, else the
 * not-closed status. A rule without a close condition closes the rows its target rows still write
 * to and reopens the ones a write was taken back from. The plugins may skip a row (beforeCloseRow)
 * or change the verdict (afterCloseRow). A rule that also closes bills (a bill close field) asks,
 * through the source bills' close items, for the bills' close status to be set once they are
 * saved.
 */
public class CloseRowLogic extends AbstractWriteBackLogic {

    public CloseRowLogic(WriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules) {
        for (Map.Entry<Long, Map<RowId, List<WrittenItem>>> ruleGroup : groupWrittenRows(wRules).entrySet()) {
            WRuleCompiler ruleCompiler = writeBackContext.getRules().get(ruleGroup.getKey());
            // Skipped unless the rule closes source rows and has an entry close field to set.
            if (!ruleCompiler.isCloseSrcRow() || ruleCompiler.getEntryCloseStatusProp() == null) {
                continue;
            }
            WriteBackRuleElement rule = ruleCompiler.getRule();
            // A condition whose full formula is blank counts as no condition.
            boolean hasCondition = rule.getCloseCheckCondition() != null
                    && StringUtils.isNotBlank(rule.getCloseCheckCondition().buildFullFormula(ruleCompiler.getSourceMainType()));
            // Set once any row's close field is written. Only then is a bill close item added.
            boolean closed = false;
            for (Map.Entry<RowId, List<WrittenItem>> rowGroup : ruleGroup.getValue().entrySet()) {
                // The first item of the group stands for the source row, since all of them share
                // its RowId.
                DynamicObject srcRow = rowGroup.getValue().get(0).wsRow.getSrcActiveRow();
                WRule wRule = rowGroup.getValue().get(0).wRule;
                BeforeCloseRowEventArgs beforeArgs = new BeforeCloseRowEventArgs(rule, getSrcSubMainType(),
                        getSrcEntity(rowDataModel), srcRow, getTargetEntity(), getTargetRow(wRule));
                getPlugInProxy().fireBeforeCloseRow(beforeArgs);
                if (beforeArgs.isCancel()) {
                    // A cancelled row keeps its close field and does not count toward closed.
                    continue;
                }

                // checkCloseRow evaluates the row's values as the commit step left them.
                rowDataModel.setRowContext(srcRow);
                boolean closeRow = ruleCompiler.checkCloseRow(rowDataModel);
                // Without a condition, a true verdict holds only while a target row still writes
                // here. A row that a write was only taken back from reopens.
                if (closeRow && !hasCondition) {
                    closeRow = isStillWritten(rowGroup.getKey(), rowGroup.getValue());
                }

                AfterCloseRowEventArgs afterArgs = new AfterCloseRowEventArgs(rule, getSrcSubMainType(),
                        getSrcEntity(rowDataModel), srcRow, getTargetEntity(), getTargetRow(wRule), closeRow);
                getPlugInProxy().fireAfterCloseRow(afterArgs);

                IDataEntityProperty closeProp = ruleCompiler.getEntryCloseStatusProp();
                // The close field may sit on a parent of the row. With no owner nothing is set and
                // closed stays as it was.
                DynamicObject owner = AbstractWriteBack.findOwnerRow(srcRow, closeProp);
                if (owner != null) {
                    // The plugin's verdict decides, not closeRow.
                    closeProp.setValue(owner, afterArgs.isCloseRow() ? rule.getEntryCloseFieldSuccesStatus()
                            : rule.getEntryCloseFieldFailStatus());
                    closed = true;
                }
            }
            if (closed && ruleCompiler.isCloseSrcBill()) {
                // The bill info is looked up by the context's current key. When it is absent, no
                // close item is added.
                SourceBillInfo sourceBillInfo = writeBackContext.getTrackerResult().getSrcBillInfos()
                        .get(writeBackContext.buildSrcBillInfoKey());
                if (sourceBillInfo != null) {
                    sourceBillInfo.getBillCloseItems().add(BillCloseItem.create(rule));
                }
            }
        }
    }

    /**
     * True when a target row still writes to the source row through the rule (it is among the
     * current rows of an item that wrote to it).
     */
    private static boolean isStillWritten(RowId sId, List<WrittenItem> items) {
        for (WrittenItem item : items) {
            if (item.wRule.getCurrSourceRows().containsKey(sId)) {
                return true;
            }
        }
        return false;
    }
}

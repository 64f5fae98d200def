package kd.bos.service.botp.track.wblogicunit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.helper.WRuleCompiler;

/**
 * Checks each source row a rule wrote more to (a positive change, or a value written over it)
 * against the rule's excess control (ExcessCheckType, through WRuleCompiler.checkExcess): the
 * excess condition holding means the write goes beyond what the source row allows. Rows a write
 * only took back from are not checked, and rules that always allow excess check nothing. The
 * plugins may skip a row (beforeExcessCheck) or change the verdict and its message
 * (afterExcessCheck). Any excess refuses the whole write-back: a KDBizException carries the
 * rules' messages (the excess message of the rule, or a default naming the bill and row).
 */
public class ExcessCheckLogic extends AbstractWriteBackLogic {

    /**
     * Resource group the default excess message is loaded from.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public ExcessCheckLogic(WriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules) {
        // An ordered set, so a message repeated by several rows appears once, in the order it was
        // first met.
        Set<String> messages = new LinkedHashSet<>();
        for (Map.Entry<Long, Map<RowId, List<WrittenItem>>> ruleGroup : groupWrittenRows(wRules).entrySet()) {
            WRuleCompiler ruleCompiler = writeBackContext.getRules().get(ruleGroup.getKey());
            WriteBackRuleElement rule = ruleCompiler.getRule();
            // No excess check type means no check, the same as CanExcellAlways.
            if (rule.getExcessCheckType() == null || rule.getExcessCheckType() == ExcessCheckType.CanExcellAlways) {
                continue;
            }
            for (List<WrittenItem> items : ruleGroup.getValue().values()) {
                // Rows that were only written less to (a negative change) are not checked.
                if (!isWriteMore(items)) {
                    continue;
                }
                DynamicObject srcRow = items.get(0).wsRow.getSrcActiveRow();
                WRule wRule = items.get(0).wRule;
                BeforeExcessCheckEventArgs beforeArgs = new BeforeExcessCheckEventArgs(rule, getSrcSubMainType(),
                        getSrcEntity(rowDataModel), srcRow, getTargetEntity(), getTargetRow(wRule));
                getPlugInProxy().fireBeforeExcessCheck(beforeArgs);
                if (beforeArgs.isCancel()) {
                    // A cancelled row is not checked and cannot add a message.
                    continue;
                }

                rowDataModel.setRowContext(srcRow);
                // The check reads the row as the commit step left it, together with each field's
                // change in this write.
                boolean excess = ruleCompiler.checkExcess(rowDataModel, getWriteValues(items));

                // The plugin gets the default message and may replace it. A blank message falls
                // back to the default.
                AfterExcessCheckEventArgs afterArgs = new AfterExcessCheckEventArgs(rule, getSrcSubMainType(),
                        getSrcEntity(rowDataModel), srcRow, getTargetEntity(), getTargetRow(wRule), excess,
                        buildMessage(rule, srcRow));
                getPlugInProxy().fireAfterExcessCheck(afterArgs);
                if (afterArgs.isExcess()) {
                    messages.add(StringUtils.isBlank(afterArgs.getMessage()) ? buildMessage(rule, srcRow)
                            : afterArgs.getMessage());
                }
            }
        }
        // Every row of every rule is checked first, so one exception lists all excesses, joined by
        // newlines.
        if (!messages.isEmpty()) {
            throw new KDBizException(StringUtils.join(messages.toArray(), "\n"));
        }
    }

    /**
     * True when some item writes more to the row: a positive change, or a value written over it.
     */
    private static boolean isWriteMore(List<WrittenItem> items) {
        for (WrittenItem item : items) {
            WriteBackType type = item.itemCompiler.getItem().getWriteBackType();
            // Example: Subtract with val -5 gives sign +1, which raises the field. Add with val 0
            // gives sign 0 and is not a write-more.
            int sign = type == WriteBackType.Subtract ? -item.wsRow.getVal().signum() : item.wsRow.getVal().signum();
            if (type == WriteBackType.Cover || sign > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * What each numeric field of the row changed by in this write (by field name): added values
     * raise it, subtracted values lower it.
     */
    private static Map<String, BigDecimal> getWriteValues(List<WrittenItem> items) {
        Map<String, BigDecimal> writeValues = new HashMap<>();
        for (WrittenItem item : items) {
            WriteBackType type = item.itemCompiler.getItem().getWriteBackType();
            // Cover items have no change to add and put no entry in the map.
            if (type == WriteBackType.Cover) {
                continue;
            }
            BigDecimal change = type == WriteBackType.Subtract ? item.wsRow.getVal().negate() : item.wsRow.getVal();
            // Items on the same field add up: Add 10 and Subtract 3 on one field give 7.
            writeValues.merge(item.itemCompiler.getSourceField().getName(), change, BigDecimal::add);
        }
        return writeValues;
    }

    private String buildMessage(WriteBackRuleElement rule, DynamicObject srcRow) {
        // The rule's own excess message wins when it is not blank.
        String message = rule.getExcessCheckMessage() == null ? null : rule.getExcessCheckMessage().toString();
        if (StringUtils.isNotBlank(message)) {
            return message;
        }
        String billNo = "";
        DynamicObject head = srcRow;
        while (head != null && head.getParent() instanceof DynamicObject) {
            head = (DynamicObject) head.getParent();
        }
        String billNoKey = getSrcSubMainType().getBillNo();
        // The bill number stays empty when the type has no bill-number key or the head lacks that
        // property.
        if (head != null && StringUtils.isNotBlank(billNoKey) && head.containsProperty(billNoKey)) {
            billNo = head.getString(billNoKey);
        }
        Object seq = srcRow.containsProperty("seq") ? srcRow.get("seq") : null;
        // Without a name, the rule's id is shown.
        String ruleName = rule.getName() == null ? rule.getId() : rule.getName().toString();
        // Placeholders 1, 2 and 3 take the bill number, the row seq (empty when absent) and the
        // rule name.
        return String.format(ResManager.loadKDString("源单%1$s第%2$s行的反写超出了反写规则[%3$s]的超额控制，不允许反写。",
                "ExcessCheckLogic_0", BOS_MSERVICE_BOTP, new Object[0]), billNo, seq == null ? "" : seq, ruleName);
    }
}

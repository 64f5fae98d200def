package kd.bos.service.botp.track.wblogicunit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.plugin.WriteBackPlugInProxy;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.helper.WRuleItemCompiler;

/**
 * What the write-back steps share: the compiled rule and item of a write-back item, the plugin
 * proxy, the entities and rows the plugin events name, and the written source rows grouped by
 * rule.
 */
public abstract class AbstractWriteBackLogic implements IWriteBackLogic {

    protected WriteBackContext writeBackContext;

    protected AbstractWriteBackLogic(WriteBackContext writeBackContext) {
        this.writeBackContext = writeBackContext;
    }

    protected WriteBackPlugInProxy getPlugInProxy() {
        return writeBackContext.getTrackerContext().getPlugInProxy();
    }

    protected WRuleCompiler getRuleCompiler(WRule wRule) {
        Map<Long, WRuleCompiler> rules = writeBackContext.getRules();
        // No rule map, or an unknown version id, gives null. getItemCompiler then also gives null.
        return rules == null ? null : rules.get(wRule.getRuleVerId());
    }

    protected WRuleItemCompiler getItemCompiler(WRule wRule) {
        WRuleCompiler ruleCompiler = getRuleCompiler(wRule);
        return ruleCompiler == null ? null : ruleCompiler.getItems().get(wRule.getRuleItemId());
    }

    protected BillEntityType getSrcSubMainType() {
        return writeBackContext.getSrcSubMainType();
    }

    /**
     * The source entity of the rows the model is over.
     */
    protected EntityType getSrcEntity(RowDataModel rowDataModel) {
        // This is the model's own entity type, not the sub main type held by the context.
        return rowDataModel.getEntityType();
    }

    /**
     * The target entity whose rows write back (the link item's entity).
     */
    protected EntityType getTargetEntity() {
        LinkItemContext linkItemContext = writeBackContext.getLinkItemContext();
        return linkItemContext == null ? null : linkItemContext.getEntityType();
    }

    /**
     * The target row the item belongs to; null when it is not at hand (a deleted row, a retry).
     */
    protected DynamicObject getTargetRow(WRule wRule) {
        // The current row's entity row comes first. The history row is used only when the current
        // one has none.
        if (wRule.getRow() != null && wRule.getRow().getEntityRow() != null) {
            return wRule.getRow().getEntityRow();
        }
        return wRule.getHistoryRow() == null ? null : wRule.getHistoryRow().getEntityRow();
    }

    /**
     * The loaded source rows written in this operation, by rule version and row, each with the
     * items (and their execute rows) that wrote to it, in order.
     */
    protected Map<Long, Map<RowId, List<WrittenItem>>> groupWrittenRows(List<WRule> wRules) {
        // Linked maps at both levels keep versions and rows in the order they were first met.
        Map<Long, Map<RowId, List<WrittenItem>>> groups = new LinkedHashMap<>();
        for (WRule wRule : wRules) {
            WRuleItemCompiler itemCompiler = getItemCompiler(wRule);
            // Items whose rule version or item has no compiler are left out of the groups.
            if (itemCompiler == null) {
                continue;
            }
            for (Map.Entry<RowId, WSRow> entry : wRule.getExecuteSourceRows().entrySet()) {
                // Source rows without an active row were not loaded and are left out.
                if (entry.getValue().getSrcActiveRow() == null) {
                    continue;
                }
                // Several items writing to the same source row under one version share one list,
                // in rule order.
                groups.computeIfAbsent(wRule.getRuleVerId(), k -> new LinkedHashMap<>())
                        .computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                        .add(new WrittenItem(wRule, itemCompiler, entry.getValue()));
            }
        }
        return groups;
    }

    /**
     * One item's write to one source row.
     */
    protected static class WrittenItem {
        final WRule wRule;
        final WRuleItemCompiler itemCompiler;
        final WSRow wsRow;

        WrittenItem(WRule wRule, WRuleItemCompiler itemCompiler, WSRow wsRow) {
            this.wRule = wRule;
            this.itemCompiler = itemCompiler;
            this.wsRow = wsRow;
        }
    }
}

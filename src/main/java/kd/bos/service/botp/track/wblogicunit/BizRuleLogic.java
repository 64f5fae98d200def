/*
 * Applies each rule's business rules to the source rows that rule wrote in this operation.
 * groupWrittenRows groups the written rows by rule version. For each version that has business
 * rules, every business rule's pre-condition is checked row by row on the shared row model;
 * matching rows go to the true action and the rest to the false action. runAction builds an entity
 * set from the rows' top-level bills and passes the action only those rows that are in its list
 * and meet the action's own pre-condition.
 */
package kd.bos.service.botp.track.wblogicunit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.helper.WBizRuleCompiler;
import kd.bos.service.botp.track.helper.WRuleCompiler;

/**
 * Runs the business rules of each rule (in seq order) on the source rows the rule wrote to: the
 * rule's pre-condition splits the rows, the true action runs on the rows it holds for, the false
 * action on the others. An action gets the source bills of its rows and the rows that meet its own
 * pre-condition.
 */
public class BizRuleLogic extends AbstractWriteBackLogic {

    public BizRuleLogic(WriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules) {
        for (Map.Entry<Long, Map<RowId, List<WrittenItem>>> ruleGroup : groupWrittenRows(wRules).entrySet()) {
            // The key comes from groupWrittenRows, which keeps only items whose rule compiler was
            // found, so the lookup is not null here.
            WRuleCompiler ruleCompiler = writeBackContext.getRules().get(ruleGroup.getKey());
            if (ruleCompiler.getBizRules().isEmpty()) {
                continue;
            }
            List<DynamicObject> srcRows = new ArrayList<>();
            for (List<WrittenItem> items : ruleGroup.getValue().values()) {
                // The first item's active row is taken as the row for its key. The list is built
                // once and reused by every business rule of the version.
                srcRows.add(items.get(0).wsRow.getSrcActiveRow());
            }
            for (WBizRuleCompiler bizRuleCompiler : ruleCompiler.getBizRules()) {
                List<DynamicObject> trueRows = new ArrayList<>();
                List<DynamicObject> falseRows = new ArrayList<>();
                for (DynamicObject srcRow : srcRows) {
                    // The model is shared across rows, so its context must point at srcRow before
                    // the condition is checked. After the loop it stays on the last row.
                    rowDataModel.setRowContext(srcRow);
                    if (bizRuleCompiler.checkPreCondition(rowDataModel)) {
                        trueRows.add(srcRow);
                    } else {
                        falseRows.add(srcRow);
                    }
                }
                runAction(bizRuleCompiler, bizRuleCompiler.getAction(true), rowDataModel, trueRows);
                runAction(bizRuleCompiler, bizRuleCompiler.getAction(false), rowDataModel, falseRows);
            }
        }
    }

    private void runAction(WBizRuleCompiler bizRuleCompiler, CRBizRuleElement action, RowDataModel rowDataModel,
            List<DynamicObject> rows) {
        // An action that is not set, or a side with no rows, is skipped before any entity set is
        // built.
        if (action == null || rows.isEmpty()) {
            return;
        }
        CRBizRuleAction bizRuleAction = bizRuleCompiler.createAction(action, getSrcSubMainType());
        // The bills of the rows, once each.
        Map<DynamicObject, Boolean> heads = new LinkedHashMap<>();
        // Membership is by identity, not equals, so only the exact row objects collected above
        // match the rows parsed from the bills.
        Set<DynamicObject> rowSet = Collections.newSetFromMap(new IdentityHashMap<>());
        for (DynamicObject row : rows) {
            rowSet.add(row);
            DynamicObject head = row;
            // Climbs parents up to the top object. Two rows of one bill give the same head, so
            // each bill is parsed once.
            while (head.getParent() instanceof DynamicObject) {
                head = (DynamicObject) head.getParent();
            }
            heads.put(head, Boolean.TRUE);
        }
        ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();
        dataEntitySet.Parse(heads.keySet().toArray(new DynamicObject[0]), getSrcSubMainType());
        List<ExtendedDataEntity> passRows = new ArrayList<>();
        // Parsing yields every row of this entity key in those bills, including rows from the
        // other side or not written at all; the identity check drops them.
        for (ExtendedDataEntity extRow : dataEntitySet.FindByEntityKey(rowDataModel.getEntityKey())) {
            if (rowSet.contains(extRow.getDataEntity())
                    && bizRuleAction.checkPreCondition(rowDataModel, extRow.getDataEntity())) {
                passRows.add(extRow);
            }
        }
        // The action gets the whole entity set but only the passing rows. When none pass, it still
        // runs with an empty array.
        bizRuleAction.doAction(dataEntitySet, rowDataModel, passRows.toArray(new ExtendedDataEntity[0]));
    }
}

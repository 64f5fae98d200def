/*
 * Runs the enabled business rules of the conversion rule against the target entities that earlier
 * actions produced. Rules run in ascending seq order, and any rule without an action id or run
 * class is skipped. Each rule's action class is created by name and given a context holding the
 * target type, the rule and the shared function library. It then runs only on the rows of its
 * entity that pass its precondition.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.botp.runtime.CRBizRuleContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class ExecuteBizRuleAction extends AbstractConvertAction {

	private BillEntityType tgtMainType;
    private ExtendedDataEntitySet extDataEntitySet;

	public ExecuteBizRuleAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}

	@Override
	protected void doAction() {
        // tgtMainType and extDataEntitySet must be set before the loop, because
        // executeBizRuleAction reads both.
        super.doAction();

        tgtMainType = context.getTargetMainType();

        extDataEntitySet = getTargetExtendedDataEntities();

        List<CRBizRuleElement> bizRules = sortBizRules();
        for(CRBizRuleElement bizRule : bizRules) {
            if(StringUtils.isBlank(bizRule.getActionId()) || StringUtils.isBlank(bizRule.getRunActionClass())){
                continue;
            }

            CRBizRuleAction bizRuleAction = createBizRuleAction(bizRule);
            executeBizRuleAction(bizRuleAction);
        }
	}

    private void executeBizRuleAction(CRBizRuleAction bizRuleAction) {
        String entityKey = bizRuleAction.getEntityKey();

        // A blank entity key makes the rule act on the target's main entity.
        if(StringUtils.isBlank(entityKey)) {
            entityKey = tgtMainType.getName();
        }

        ExtendedDataEntity[] extDataEntities = extDataEntitySet.FindByEntityKey(entityKey);
        RowDataModel rowDataModel = new RowDataModel(entityKey, tgtMainType);
        extDataEntities = validatePreCondition(bizRuleAction, rowDataModel, extDataEntities);

        // The action receives the whole entity set plus only the rows that passed, and it is still
        // called when none passed.
        bizRuleAction.doAction(extDataEntitySet, rowDataModel, extDataEntities);
    }

    private ExtendedDataEntity[] validatePreCondition(CRBizRuleAction bizRuleAction,
                                                      RowDataModel rowDataModel, ExtendedDataEntity[] extDataEntities) {
        List<ExtendedDataEntity> passRows = new ArrayList<>();

        for(ExtendedDataEntity entityRow : extDataEntities) {
            if(bizRuleAction.checkPreCondition(rowDataModel, entityRow.getDataEntity())) {
                passRows.add(entityRow);
            }
        }

        return passRows.toArray(new ExtendedDataEntity[0]);
    }

    /**
     * Keeps enabled rules only and sorts them by seq, so seqs 3, 1, 2 run as 1, 2, 3. List.sort is
     * stable, so equal seqs keep their declared order.
     */
    private List<CRBizRuleElement> sortBizRules() {
	    List<CRBizRuleElement> bizRules = new ArrayList<>();
        for(CRBizRuleElement bizRule: ruleContext.getRule().getBizRulePolicy().getActions()) {
            if(bizRule.isEnabled()) {
                bizRules.add(bizRule);
            }
        }

        bizRules.sort((o1, o2) -> o1.getSeq() - o2.getSeq());

        return bizRules;
    }

    private CRBizRuleAction createBizRuleAction(CRBizRuleElement bizRule) {
        // The run class must have a type that TypesContainer can instantiate and that implements
        // CRBizRuleAction, or the cast fails.
        CRBizRuleAction bizRuleAction = (CRBizRuleAction)TypesContainer.createInstance(bizRule.getRunActionClass());
        CRBizRuleContext bizRuleContext = new CRBizRuleContext(tgtMainType, getRuleContext().getRule(), bizRule);

        FunctionManage funcLib = FunctionManage.get();
        bizRuleContext.setFuncLib(funcLib);

        bizRuleAction.setContext(bizRuleContext);
        return bizRuleAction;
    }
}

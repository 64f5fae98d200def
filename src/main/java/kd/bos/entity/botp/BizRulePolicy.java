/*
 * Holds a rule's business rules and checks them. check adds every fault to checkResult under one
 * check point named after the business rules. It first reports a missing rule list when the
 * extended control settings require one. It then walks the rules in list order, skipping null and
 * disabled ones. Each remaining rule is checked under its own child check point: first its service
 * and run class, then its precondition against the target bill type.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * The business rules run on the target bills after the field maps.
 */
public class BizRulePolicy implements Serializable {
    private static final long serialVersionUID = -6993287054180331406L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * Never null: it starts empty and the setter turns null into a new empty list.
     */
    private List<CRBizRuleElement> actions = new ArrayList<>();

    public BizRulePolicy() {
    }

    /**
     * The live list of business rules.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = CRBizRuleElement.class)
    public List<CRBizRuleElement> getActions() {
        return actions;
    }

    public void setActions(List<CRBizRuleElement> actions) {
        // A non-null list is stored as given, so getActions returns that same reference.
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    /**
     * Checks that every enabled business rule names its service and the class that runs it, that
     * its precondition fits the target bill, and that a rule exists when the factory settings
     * require one.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("业务规则", "BizRulePolicy_0", BOS_ENTITY_CORE));

        // Only the key bizRulePolicy matters, and only when there are no rules.
        for (String key : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.BUSINESS_RULE)) {
            if ("bizRulePolicy".equals(key) && actions.isEmpty()) {
                checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                        ResManager.loadKDString("业务规则", "BizRulePolicy_0", BOS_ENTITY_CORE)));
            }
        }

        // Rows count from 1 over every entry, including null and disabled ones, so a row number is
        // the rule's position in the list.
        int row = 0;
        for (CRBizRuleElement bizRule : actions) {
            row++;
            // Null and disabled rules are not checked at all, not even their precondition.
            if (bizRule == null || !bizRule.isEnabled()) {
                continue;
            }
            // The caption is the rule's description text when it is non-blank, otherwise the
            // numbered row text; a third rule with no description is captioned with row 3.
            String caption = bizRule.getDescription() == null || StringUtils.isBlank(bizRule.getDescription().toString())
                    ? String.format(ResManager.loadKDString("第%s行", "BizRulePolicy_1", BOS_ENTITY_CORE), row)
                    : bizRule.getDescription().toString();
            CheckPoint rowPoint = new CheckPoint(checkPoint, caption);
            // A rule gets at most one of these two errors, since the run class is checked only
            // when a service is chosen; the precondition below is checked either way.
            if (StringUtils.isBlank(bizRule.getActionId())) {
                checkResult.addErrorMessage(rowPoint, ResManager.loadKDString(
                        "没有选择服务", "BizRulePolicy_2", BOS_ENTITY_CORE));
            } else if (StringUtils.isBlank(bizRule.getRunActionClass())) {
                checkResult.addErrorMessage(rowPoint, ResManager.loadKDString(
                        "服务没有可执行的转换服务类", "BizRulePolicy_3", BOS_ENTITY_CORE));
            }
            // 前提条件针对目标单数据行
            PolicyCheckHelper.checkCondition(bizRule.getPreCondition(), tgtMainType, rowPoint, checkResult,
                    ResManager.loadKDString("前提条件", "BizRulePolicy_4", BOS_ENTITY_CORE));
        }
    }
}

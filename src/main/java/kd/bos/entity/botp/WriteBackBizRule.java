package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * A business rule of a write-back rule: after the write-back, on each source row written to, the
 * true action runs when the pre-condition (over source fields) holds, else the false action.
 * Rules run by ascending seq; disabled ones are skipped.
 */
@KSObject
public class WriteBackBizRule {
    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    private String id;
    private int seq;
    private boolean enabled;
    private CRCondition preCondition;
    private CRBizRuleElement bizRuleTrue;
    private CRBizRuleElement bizRuleFalse;

    /**
     * A new rule is enabled.
     */
    public WriteBackBizRule() {
        this.enabled = true;
    }

    @SimplePropertyAttribute(isPrimaryKey = true)
    @KSMethod
    public String getId() {
        return this.id;
    }

    public void setId(String value) {
        this.id = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public int getSeq() {
        return this.seq;
    }

    public void setSeq(int value) {
        this.seq = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Picks the action for a source row; null or blank means the true action always runs.
     */
    @ComplexPropertyAttribute
    @KSMethod
    public CRCondition getPreCondition() {
        return this.preCondition;
    }

    public void setPreCondition(CRCondition value) {
        this.preCondition = value;
    }

    @ComplexPropertyAttribute
    @KSMethod
    public CRBizRuleElement getBizRuleTrue() {
        return this.bizRuleTrue;
    }

    public void setBizRuleTrue(CRBizRuleElement value) {
        this.bizRuleTrue = value;
    }

    @ComplexPropertyAttribute
    @KSMethod
    public CRBizRuleElement getBizRuleFalse() {
        return this.bizRuleFalse;
    }

    public void setBizRuleFalse(CRBizRuleElement value) {
        this.bizRuleFalse = value;
    }

    /**
     * Checks an enabled rule: it needs an action, and its pre-condition must be valid on the
     * source bill and read only fields of the written source entity (srcEntityKey) or of its
     * parent entities, since it is evaluated per written source row. Errors go to checkResult;
     * disabled rules are not checked.
     */
    public void check(MainEntityType srcMainType, String srcEntityKey, CheckPoint parentPoint, CheckResult checkResult) {
        if (!this.enabled) {
            return;
        }
        CheckPoint checkPoint = new CheckPoint(parentPoint, String.format(
                ResManager.loadKDString("第%s条业务规则", "WriteBackBizRule_0", BOS_ENTITY_CORE), this.seq));

        // Both actions missing is an error, but either one alone is enough. Each action that is
        // set is still checked on its own below.
        if ((this.bizRuleTrue == null) && (this.bizRuleFalse == null)) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须设置条件成立或不成立时执行的服务", "WriteBackBizRule_1", BOS_ENTITY_CORE));
        }
        checkAction(this.bizRuleTrue, ResManager.loadKDString("条件成立时", "WriteBackBizRule_5", BOS_ENTITY_CORE), checkPoint, checkResult);
        checkAction(this.bizRuleFalse, ResManager.loadKDString("条件不成立时", "WriteBackBizRule_6", BOS_ENTITY_CORE), checkPoint, checkResult);

        // Without a pre-condition the true action always runs, so there is no field to place.
        if (this.preCondition == null) {
            return;
        }
        String condCaption = ResManager.loadKDString("前置条件", "WriteBackBizRule_2", BOS_ENTITY_CORE);
        // This runs first so that missing fields and syntax errors are reported once here. The
        // steps below return quietly on the same problems to avoid a second message.
        PolicyCheckHelper.checkCondition(this.preCondition, srcMainType, checkPoint, checkResult, condCaption);
        String fullFormula;
        try {
            fullFormula = this.preCondition.buildFullFormula(srcMainType);
        } catch (KDBizException exp) {
            // A filter row on a field that no longer exists, reported just above.
            return;
        }
        // A blank formula reads no field, so there is nothing to place.
        if (StringUtils.isBlank(fullFormula)) {
            return;
        }

        String[] fldKeys;
        try {
            fldKeys = FormulaEngine.extractVariables(fullFormula);
        } catch (RuntimeException e) {
            // Reported by the condition's own check.
            return;
        }
        // Captions are collected so that every field outside the allowed entities appears in one
        // message rather than one each.
        List<String> outFields = new ArrayList<>();
        for (String fldKey : fldKeys) {
            DynamicProperty prop = RowDataModel.findProperty(srcMainType, fldKey);
            // A field that no longer exists is reported by the condition's own check.
            if ((prop != null) && !isOnEntityOrParent(srcMainType, fldKey, srcEntityKey)) {
                // The property name is used when there is no display name.
                String caption = (prop.getDisplayName() == null) ? prop.getName() : prop.getDisplayName().toString();
                outFields.add(caption);
            }
        }
        if (!outFields.isEmpty()) {
            checkResult.addErrorMessage(checkPoint, String.format(
                    ResManager.loadKDString("%1$s只能引用反写源单实体及其上级实体上的字段，[%2$s]不是", "WriteBackBizRule_4", BOS_ENTITY_CORE),
                    condCaption, StringUtils.join(outFields.toArray(), ",")));
        }
    }

    /**
     * A set action must name its service and the class that runs it.
     */
    private static void checkAction(CRBizRuleElement action, String caption, CheckPoint parentPoint, CheckResult checkResult) {
        if (action == null) {
            return;
        }
        CheckPoint checkPoint = new CheckPoint(parentPoint, caption);
        if (StringUtils.isBlank(action.getActionId())) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("没有选择服务", "WriteBackBizRule_7", BOS_ENTITY_CORE));
        } else if (StringUtils.isBlank(action.getRunActionClass())) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("服务没有可执行的服务类", "WriteBackBizRule_8", BOS_ENTITY_CORE));
        }
    }

    /**
     * True when the field of the key is on the given entity or on one of its parents; a field of
     * a referenced object (e.g. org.number) counts by the entity that holds the reference (org).
     */
    private static boolean isOnEntityOrParent(MainEntityType mainType, String fldKey, String entityKey) {
        // Only the first two parts matter. entryentity.qty is resolved as qty on entryentity,
        // while org.number is resolved as org, the reference that holds number.
        String[] parts = fldKey.split("\\.");
        IDataEntityProperty holder;
        if ((parts.length > 1) && mainType.getAllEntities().containsKey(parts[0])) {
            holder = mainType.getAllEntities().get(parts[0]).getProperties().get(parts[1]);
        } else {
            holder = mainType.findProperty(parts[0]);
        }
        // A holder that cannot be placed counts as allowed, so an unknown field is left to the
        // condition's own check.
        if ((holder == null) || (holder.getParent() == null)) {
            return true;
        }
        String holderEntityKey = holder.getParent().getName();
        // The walk goes up from the written entity to the head. A field on a sibling entry or on a
        // child entry is never reached, so it fails. An unknown srcEntityKey starts the walk at
        // null, so every placed field fails.
        for (IDataEntityType entity = mainType.getAllEntities().get(entityKey); entity != null; entity = entity.getParent()) {
            // Entity keys compare ignoring case.
            if (StringUtils.equalsIgnoreCase(entity.getName(), holderEntityKey)) {
                return true;
            }
        }
        return false;
    }
}

package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;

/**
 * What the policy checks share: the factory "must input" keys of a model, captions for messages,
 * and the checks of expressions and conditions against an entity type.
 */
final class PolicyCheckHelper {
    static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * The error code that checkCondition turns into a field-not-exist message instead of passing
     * on the raw exception text.
     */
    private static final String FIELD_NOT_EXIST = "bos.fieldNotExist";

    private PolicyCheckHelper() {
    }

    /**
     * The keys that the factory settings mark as "must input" for one model: the enabled params of
     * the element stored under the model's type. Empty when there is no such element.
     */
    static List<String> getMustInputKeys(Map<Integer, ExtControlElement> elementMap, ExtControlModelEnum model) {
        List<String> keys = new ArrayList<>();
        if (elementMap == null) {
            // A null map means no factory settings, so nothing is required.
            return keys;
        }
        // Elements are keyed by the model's integer type, not by the enum itself.
        ExtControlElement element = elementMap.get(model.getType());
        if (element == null || element.getExtControlParam() == null) {
            return keys;
        }
        for (ExtControlParam.Param param : element.getExtControlParam().getParams()) {
            // Null params, disabled params and params with a blank key are dropped, so they never
            // make a setting required.
            if (param != null && param.isEnable() && StringUtils.isNotBlank(param.getKey())) {
                keys.add(param.getKey());
            }
        }
        return keys;
    }

    /**
     * The display name of an entity, or its key when it has none.
     */
    static String entityCaption(IDataEntityType entityType) {
        if (entityType == null) {
            // An empty caption for a null type keeps the message formats from failing.
            return "";
        }
        // A blank display name also falls back to the key, so a message never shows an empty
        // caption.
        if (entityType.getDisplayName() != null && StringUtils.isNotBlank(entityType.getDisplayName().toString())) {
            return entityType.getDisplayName().toString();
        }
        return entityType.getName();
    }

    /**
     * The field of a key such as qty, entryentity.qty or org.number, or null when the type has
     * none.
     */
    static DynamicProperty findField(MainEntityType mainType, String key) {
        if (mainType == null || StringUtils.isBlank(key)) {
            return null;
        }
        // The key is trimmed, so " qty" finds qty.
        return RowDataModel.findProperty(mainType, key.trim());
    }

    /**
     * "caption(key)" for a field of mainType, or the key alone when the field is unknown or has no
     * caption.
     */
    static String fieldCaption(MainEntityType mainType, String key) {
        DynamicProperty prop = findField(mainType, key);
        if (prop == null || prop.getDisplayName() == null || StringUtils.isBlank(prop.getDisplayName().toString())) {
            return key;
        }
        return prop.getDisplayName().toString() + "(" + key + ")";
    }

    /**
     * Adds a message when expression cannot be parsed, or for each of its variables that is not a
     * field of mainType. A blank expression passes.
     */
    static void checkExpression(MainEntityType mainType, String expression, CheckPoint checkPoint,
            CheckResult checkResult, String exprCaption) {
        if (StringUtils.isBlank(expression)) {
            return;
        }
        String[] vars;
        try {
            // When parsing fails there are no variables to check, so a single syntax message is
            // added and the method returns.
            vars = FormulaEngine.extractVariables(expression);
        } catch (RuntimeException exp) {
            checkResult.addErrorMessage(checkPoint, String.format(
                    ResManager.loadKDString("%1$s[%2$s]有语法错误，无法解析", "PolicyCheckHelper_0", BOS_ENTITY_CORE),
                    exprCaption, expression));
            return;
        }
        for (String var : vars) {
            // Each variable that is not a field gets its own message, naming the entity it was
            // looked for on.
            if (findField(mainType, var) == null) {
                checkResult.addErrorMessage(checkPoint, String.format(
                        ResManager.loadKDString("%1$s中的字段[%2$s]，在[%3$s]上已不存在", "PolicyCheckHelper_1", BOS_ENTITY_CORE),
                        exprCaption, var, entityCaption(mainType)));
            }
        }
    }

    /**
     * Runs condition.check against mainType and turns the field-not-exist exception of a filter
     * row into a message, so that the remaining checks still run. A null condition passes.
     */
    static void checkCondition(CRCondition condition, MainEntityType mainType, CheckPoint checkPoint,
            CheckResult checkResult, String conditionCaption) {
        if (condition == null) {
            return;
        }
        try {
            condition.check(mainType, checkPoint, checkResult);
        } catch (KDBizException exp) {
            if (exp.getErrorCode() != null && FIELD_NOT_EXIST.equals(exp.getErrorCode().getCode())) {
                // The field is the exception's second argument, cut at the first full-width comma,
                // so "a，b" gives "a". It is blank when there are fewer than two arguments.
                String field = exp.getArgs().length > 1 ? String.valueOf(exp.getArgs()[1]).split("，")[0] : "";
                checkResult.addErrorMessage(checkPoint, String.format(
                        ResManager.loadKDString("%1$s中的字段[%2$s]，在[%3$s]上已不存在", "PolicyCheckHelper_1", BOS_ENTITY_CORE),
                        conditionCaption, field, entityCaption(mainType)));
            } else {
                // Other business errors keep their own message, prefixed by the condition's
                // caption.
                checkResult.addErrorMessage(checkPoint, String.format(
                        ResManager.loadKDString("%1$s设置有误：%2$s", "PolicyCheckHelper_2", BOS_ENTITY_CORE),
                        conditionCaption, exp.getMessage()));
            }
        }
    }

    /**
     * The message for a must-input setting that is left empty, e.g. "单据类型映射出厂设置必录，不能为空。".
     */
    static String mustInputMessage(String caption) {
        return String.format(ResManager.loadKDString("%s出厂设置必录，不能为空。", "PolicyCheckHelper_3", BOS_ENTITY_CORE), caption);
    }

    /**
     * The message for a must-input switch that is off, e.g. "记录关联关系出厂设置必需开启。".
     */
    static String mustEnableMessage(String caption) {
        return String.format(ResManager.loadKDString("%s出厂设置必需开启。", "PolicyCheckHelper_4", BOS_ENTITY_CORE), caption);
    }
}

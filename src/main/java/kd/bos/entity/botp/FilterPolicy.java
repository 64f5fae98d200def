/*
 * Holds the condition that limits a rule's data range and checks it. First the parts that the
 * factory settings mark as required are tested, by key; then the condition itself is checked
 * against the source bill. Every message goes under one check point, named for the data range,
 * beneath the caller's point.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * The data range of a rule: only source rows that meet the condition are pushed, or listed when
 * drawing. The condition's description is the text the designer shows for it.
 */
public class FilterPolicy implements Serializable {
    private static final long serialVersionUID = -7406331624862946021L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * Starts as an empty CRCondition so a new policy has one to fill; setCondition(null) is
     * accepted, and the required-part checks below treat null as missing.
     */
    private CRCondition condition = new CRCondition();

    public FilterPolicy() {
    }

    /**
     * Not null after construction; setCondition(null) makes it null.
     */
    @ComplexPropertyAttribute
    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    /**
     * Checks the condition against the source bill and the parts of it that the factory settings
     * require.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("数据范围", "FilterPolicy_0", BOS_ENTITY_CORE));

        // Only the keys "filterdesc" and "filtergrid" have a test; any other required key falls to
        // default and adds nothing.
        for (String key : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.DATA_RANGE)) {
            switch (key) {
            case "filterdesc":
                // The description counts as missing when the condition or its description is null
                // or its string form is blank, e.g. text made only of spaces.
                if (condition == null || condition.getDescription() == null
                        || StringUtils.isBlank(condition.getDescription().toString())) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("条件描述", "FilterPolicy_1", BOS_ENTITY_CORE)));
                }
                break;
            case "filtergrid":
                // A grid made only of empty rows fails here just like an absent filter condition.
                if (!hasFilterRow()) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("条件配置", "FilterPolicy_2", BOS_ENTITY_CORE)));
                }
                break;
            default:
                break;
            }
        }

        // Runs whatever the required-part tests found, so one check can report both a missing part
        // and a bad condition.
        PolicyCheckHelper.checkCondition(condition, srcMainType, checkPoint, checkResult,
                ResManager.loadKDString("过滤条件", "FilterPolicy_3", BOS_ENTITY_CORE));
    }

    /**
     * True as soon as one row names a field; null rows and rows with a blank field name don't
     * count, and a null condition or filter condition gives false.
     */
    private boolean hasFilterRow() {
        if (condition == null || condition.getFilterCondition() == null) {
            return false;
        }
        for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
            if (row != null && StringUtils.isNotBlank(row.getFieldName())) {
                return true;
            }
        }
        return false;
    }
}

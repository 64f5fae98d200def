/*
 * Holds the three grouping settings of a conversion rule and checks them against the source bill
 * type. The levels are the bill split, the entry-row merge and the sub-entry-row merge. check
 * first reports each mode that the factory settings mark as must-input but that is unset. It then
 * runs checkGroupFields once per level. Every message goes under one child check point, and
 * problems are added to checkResult rather than thrown, so a single call can report several at
 * once.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * How source rows are grouped: groupByMode splits the source bills into target bills,
 * groupByMode2 merges source entry rows into target entry rows, groupByMode3 does the same for
 * sub-entry rows. With GroupByField the matching groupByField* lists the source field keys to
 * group by, separated by commas (e.g. "org,entryentity.material"). A null mode is treated as
 * OneToOne.
 */
public class GroupByPolicy implements Serializable {
    private static final long serialVersionUID = -1131963370787316213L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * Null counts as unset; the check reports it only when the factory settings list g_billcombo.
     */
    private GroupByMode groupByMode;

    private GroupByMode groupByMode2;

    private GroupByMode groupByMode3;

    /**
     * Read only when groupByMode is GroupByField; otherwise any text left here is ignored by the
     * check.
     */
    private String groupByField;

    private String groupByField2;

    private String groupByField3;

    public GroupByPolicy() {
    }

    @SimplePropertyAttribute
    public GroupByMode getGroupByMode() {
        return groupByMode;
    }

    public void setGroupByMode(GroupByMode groupByMode) {
        this.groupByMode = groupByMode;
    }

    @SimplePropertyAttribute
    public GroupByMode getGroupByMode2() {
        return groupByMode2;
    }

    public void setGroupByMode2(GroupByMode groupByMode2) {
        this.groupByMode2 = groupByMode2;
    }

    @SimplePropertyAttribute
    public GroupByMode getGroupByMode3() {
        return groupByMode3;
    }

    public void setGroupByMode3(GroupByMode groupByMode3) {
        this.groupByMode3 = groupByMode3;
    }

    @SimplePropertyAttribute
    public String getGroupByField() {
        return groupByField;
    }

    public void setGroupByField(String groupByField) {
        this.groupByField = groupByField;
    }

    @SimplePropertyAttribute
    public String getGroupByField2() {
        return groupByField2;
    }

    public void setGroupByField2(String groupByField2) {
        this.groupByField2 = groupByField2;
    }

    @SimplePropertyAttribute
    public String getGroupByField3() {
        return groupByField3;
    }

    public void setGroupByField3(String groupByField3) {
        this.groupByField3 = groupByField3;
    }

    /**
     * Checks that each level grouped by field names at least one field, that those fields exist
     * on the source bill, and that the modes the factory settings require are set.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        // One child point under parentPoint collects every message of this policy, so they all
        // appear beneath the grouping caption.
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("分单合并", "GroupByPolicy_0", BOS_ENTITY_CORE));
        // Each caption is loaded once and used in both the must-input messages and the field
        // messages, so both name a level the same way.
        String billCaption = ResManager.loadKDString("分单策略", "GroupByPolicy_1", BOS_ENTITY_CORE);
        String entryCaption = ResManager.loadKDString("单据体行合并策略", "GroupByPolicy_2", BOS_ENTITY_CORE);
        String subEntryCaption = ResManager.loadKDString("子单据体行合并策略", "GroupByPolicy_3", BOS_ENTITY_CORE);

        // getMustInputKeys gives an empty list when elementMap is null or has no BILL_GROUP
        // element, so without factory settings this loop adds nothing; keys other than the three
        // combo keys fall to default.
        for (String key : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.BILL_GROUP)) {
            switch (key) {
            case "g_billcombo":
                if (groupByMode == null) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(billCaption));
                }
                break;
            case "g_entrycombo":
                if (groupByMode2 == null) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(entryCaption));
                }
                break;
            case "g_subentrycombo":
                if (groupByMode3 == null) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(subEntryCaption));
                }
                break;
            default:
                break;
            }
        }

        // The levels are checked independently: with OneToOne bills and GroupByField entries, only
        // groupByField2 is looked at.
        checkGroupFields(srcMainType, groupByMode, groupByField, billCaption, checkPoint, checkResult);
        checkGroupFields(srcMainType, groupByMode2, groupByField2, entryCaption, checkPoint, checkResult);
        checkGroupFields(srcMainType, groupByMode3, groupByField3, subEntryCaption, checkPoint, checkResult);
    }

    private static void checkGroupFields(MainEntityType srcMainType, GroupByMode mode, String fields, String caption,
            CheckPoint checkPoint, CheckResult checkResult) {
        // Null, OneToOne and AllInOne return here, so no field list is needed for them.
        if (mode != GroupByMode.GroupByField) {
            return;
        }
        // Stays false for a null, empty or all-blank list such as " , ", which leads to the
        // no-field message below.
        boolean anyField = false;
        if (fields != null) {
            // Parts are split on commas and blank parts are skipped: "org,,entryentity.material"
            // gives three parts, and only the two non-blank ones are looked up.
            for (String key : fields.split(",")) {
                if (StringUtils.isBlank(key)) {
                    continue;
                }
                anyField = true;
                // findField trims the key before the lookup, so " org" matches org, and the
                // message shows the trimmed key.
                if (PolicyCheckHelper.findField(srcMainType, key) == null) {
                    checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                            "%1$s的依据字段[%2$s]，在源单上已不存在", "GroupByPolicy_4", BOS_ENTITY_CORE), caption, key.trim()));
                }
            }
        }
        // A key that is not found still counts as a field, so this message appears only when no
        // non-blank key was given at all.
        if (!anyField) {
            checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                    "%s选择了按字段分组，必须设置依据字段", "GroupByPolicy_5", BOS_ENTITY_CORE), caption));
        }
    }
}

/*
 * Holds a rule's field maps and checks them in one pass. Each map's own check runs first; after
 * that, the map's validity decides whether its target key counts toward the duplicate test and
 * toward the factory-required fields. Every message goes under one check point, named for field
 * mapping, beneath the caller's point.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * The field maps of a rule, one per target field. Only valid maps (see FieldMapItem.isValid) take
 * part in a conversion.
 */
public class FieldMapPolicy implements Serializable {
    private static final long serialVersionUID = -2460516180305969466L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * Not null after construction or setFieldMaps; elements may be null, and check skips them.
     */
    private List<FieldMapItem> fieldMaps = new ArrayList<>();

    public FieldMapPolicy() {
    }

    /**
     * The live list of maps.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = FieldMapItem.class)
    public List<FieldMapItem> getFieldMaps() {
        return fieldMaps;
    }

    public void setFieldMaps(List<FieldMapItem> fieldMaps) {
        this.fieldMaps = fieldMaps == null ? new ArrayList<>() : fieldMaps;
    }

    /**
     * Checks every map against the two bills, that no target field has two valid maps, and that
     * each target field the factory settings require has a valid map.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("字段映射", "FieldMapPolicy_0", BOS_ENTITY_CORE));

        // validTargets collects the target keys of valid maps; reported makes sure a duplicated
        // key is reported once. For three valid maps on key A, the first add succeeds with no
        // message, the second fails and reported.add succeeds, giving one message, and the third
        // fails both adds and gives none.
        Set<String> validTargets = new HashSet<>();
        Set<String> reported = new HashSet<>();
        for (FieldMapItem item : fieldMaps) {
            if (item == null) {
                continue;
            }
            // Runs before the validity test, so an invalid map still gets its own messages.
            item.check(srcMainType, tgtMainType, checkPoint, checkResult);
            // The && order matters: an invalid map never reaches validTargets, so it can neither
            // cause a duplicate message nor satisfy a required field.
            if (item.isValid() && !validTargets.add(item.getTargetFieldKey()) && reported.add(item.getTargetFieldKey())) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "目标字段[%s]设置了多条字段映射，只能保留一条", "FieldMapPolicy_1", BOS_ENTITY_CORE),
                        PolicyCheckHelper.fieldCaption(tgtMainType, item.getTargetFieldKey())));
            }
        }

        // 出厂设置的必录字段：参数键为目标字段标识
        for (String targetFieldKey : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.FIELD_MAPING)) {
            // Depends on the loop above having filled validTargets; a required target whose only
            // map is blank or invalid still gets the must-input message.
            if (!validTargets.contains(targetFieldKey)) {
                checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(String.format(
                        ResManager.loadKDString("目标字段[%s]的字段映射", "FieldMapPolicy_2", BOS_ENTITY_CORE),
                        PolicyCheckHelper.fieldCaption(tgtMainType, targetFieldKey))));
            }
        }
    }
}

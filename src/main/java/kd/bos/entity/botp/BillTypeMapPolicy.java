/*
 * Holds the items of a rule's bill type map and checks them against the source and target bill
 * entity types. The items are read by BillTypeMapParser. check collects every fault into
 * checkResult under one check point named after the map, and does not throw. It first reports a
 * missing map when the extended control settings require one. It stops there when the map has no
 * items. Otherwise it checks the source bill's bill type field once for the whole map, then checks
 * each item as a numbered row.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * Which source bill types may be pushed to which target bill types. No item means no
 * restriction.
 */
public class BillTypeMapPolicy implements Serializable {
    private static final long serialVersionUID = 7000851795434718377L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * Never null: the field starts as an empty list and the setter replaces null with one, so
     * check and the parser can call isEmpty without a guard.
     */
    private List<BillTypeMapItem> items = new ArrayList<>();

    public BillTypeMapPolicy() {
    }

    /**
     * The live list of items.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = BillTypeMapItem.class)
    public List<BillTypeMapItem> getItems() {
        return items;
    }

    public void setItems(List<BillTypeMapItem> items) {
        // A non-null list is stored as the very reference given, so later changes to it show
        // through getItems.
        this.items = items == null ? new ArrayList<>() : items;
    }

    /**
     * Checks that both bills have a bill type field when items name their bill types, that every
     * item names the bill types its source and push types need, and that the factory settings'
     * required map is there.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("单据类型映射", "BillTypeMapPolicy_0", BOS_ENTITY_CORE));

        // Only the key billTypeMapPolicy matters here, and only when the map has no items; each
        // time that key is returned, one must-input error is added.
        for (String key : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.BILLTYPE_MAPING)) {
            if ("billTypeMapPolicy".equals(key) && items.isEmpty()) {
                checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                        ResManager.loadKDString("单据类型映射", "BillTypeMapPolicy_0", BOS_ENTITY_CORE)));
            }
        }

        // An empty map restricts nothing, so no row or bill type field check is made.
        if (items.isEmpty()) {
            return;
        }

        boolean srcHasBillType = hasBillType(srcMainType);
        boolean tgtHasBillType = hasBillType(tgtMainType);
        // One error for the whole map, not one per row: any item with a set source type other than
        // All needs a source bill type field. Null items and blank source types are skipped here
        // and left to the row checks.
        if (!srcHasBillType && items.stream().anyMatch(i -> i != null && StringUtils.isNotBlank(i.getSourceType())
                && !StringUtils.equalsIgnoreCase(i.getSourceType(), BillTypeMapItem.SOURCETYPE_ALL))) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString(
                    "源单没有单据类型字段，不能设置单据类型映射", "BillTypeMapPolicy_1", BOS_ENTITY_CORE));
        }

        // Rows count from 1 and count null items too, so a message's row number is the item's
        // position in the list; the third entry is row 3 even when the second is null.
        int row = 0;
        for (BillTypeMapItem item : items) {
            row++;
            if (item == null) {
                continue;
            }
            String sourceType = item.getSourceType();
            // A blank source type is reported on its own, without checking the id; any source type
            // other than All or Others needs a chosen source bill type, where id 0 means none.
            if (StringUtils.isBlank(sourceType)) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "第%s行：没有设置源单单据类型", "BillTypeMapPolicy_2", BOS_ENTITY_CORE), row));
            } else if (!StringUtils.equalsIgnoreCase(sourceType, BillTypeMapItem.SOURCETYPE_ALL)
                    && !StringUtils.equalsIgnoreCase(sourceType, BillTypeMapItem.SOURCETYPE_OTHERS)
                    && item.getSourceBillTypeId() == 0L) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "第%s行：没有选择源单单据类型", "BillTypeMapPolicy_3", BOS_ENTITY_CORE), row));
            }

            if (StringUtils.isBlank(item.getPushType())) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "第%s行：没有设置下推方式", "BillTypeMapPolicy_4", BOS_ENTITY_CORE), row));
            } else if (item.isTargetTypeNeeded()) {
                // Checked only for push types that need a target. An unchosen target (id 0) is
                // reported before a missing target bill type field, so a row gets at most one
                // target error.
                if (item.getTargetBillTypeId() == 0L) {
                    checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                            "第%s行：没有选择目标单单据类型", "BillTypeMapPolicy_5", BOS_ENTITY_CORE), row));
                } else if (!tgtHasBillType) {
                    checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                            "第%s行：目标单没有单据类型字段，不能指定目标单单据类型", "BillTypeMapPolicy_6", BOS_ENTITY_CORE), row));
                }
            }
        }
    }

    /**
     * Only a BillEntityType can have a bill type field, and only when its bill type key is
     * non-blank and names a property the type has; any other main type counts as having none.
     */
    private static boolean hasBillType(MainEntityType mainType) {
        if (!(mainType instanceof BillEntityType)) {
            return false;
        }
        String billTypeKey = ((BillEntityType) mainType).getBillType();
        return StringUtils.isNotBlank(billTypeKey) && mainType.findProperty(billTypeKey) != null;
    }
}

/*
 * Holds a rule's link-entity settings and checks them against the source and target bill types.
 * check first reports the settings that the factory settings require. It then resolves each side's
 * link entity through checkEntity, which also checks that the sub-entry belongs to that entity.
 * When links are recorded, it finally asks hasLinkEntry whether the target's link set has an item
 * under the resolved entity. Every message goes under one child check point, and nothing is
 * thrown, so all the checks run.
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * Which entities of the two bills are linked row to row: each row of the source link entity
 * (sourceEntryKey: the bill head's own key or an entry key; blank means the head) makes a row of
 * the target link entity (targetEntryKey, likewise), whose link entry records the source row when
 * linkRecordType is Link. The sub-entry keys name a sub-entry under those entries whose rows are
 * converted too. sourceLayout is the form used to list source rows when drawing.
 */
public class LinkEntityPolicy implements Serializable {
    private static final long serialVersionUID = -4413236547091869706L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * A key of the source type's getAllEntities; blank resolves to the main type itself.
     */
    private String sourceEntryKey;

    /**
     * When set, must name a SubEntryType whose parent is the resolved source link entity, or
     * checkEntity reports it.
     */
    private String sourceSubEntryKey;

    private String targetEntryKey;

    private String targetSubEntryKey;

    private String sourceLayout;

    /**
     * Defaults to OnlyCopy, so a new policy does not require a link entry on the target until Link
     * is set.
     */
    private LinkRecordType linkRecordType = LinkRecordType.OnlyCopy;

    public LinkEntityPolicy() {
    }

    @SimplePropertyAttribute
    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public void setSourceEntryKey(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    @SimplePropertyAttribute
    public String getSourceSubEntryKey() {
        return sourceSubEntryKey;
    }

    public void setSourceSubEntryKey(String sourceSubEntryKey) {
        this.sourceSubEntryKey = sourceSubEntryKey;
    }

    @SimplePropertyAttribute
    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public void setTargetEntryKey(String targetEntryKey) {
        this.targetEntryKey = targetEntryKey;
    }

    @SimplePropertyAttribute
    public String getTargetSubEntryKey() {
        return targetSubEntryKey;
    }

    public void setTargetSubEntryKey(String targetSubEntryKey) {
        this.targetSubEntryKey = targetSubEntryKey;
    }

    @SimplePropertyAttribute
    public String getSourceLayout() {
        return sourceLayout;
    }

    public void setSourceLayout(String sourceLayout) {
        this.sourceLayout = sourceLayout;
    }

    @SimplePropertyAttribute
    public LinkRecordType getLinkRecordType() {
        return linkRecordType;
    }

    public void setLinkRecordType(LinkRecordType linkRecordType) {
        this.linkRecordType = linkRecordType;
    }

    /**
     * Checks that the link entities and sub-entries exist on the two bills, that a target that
     * records links has a link entry under its link entity, and the link settings that the
     * factory settings require.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        // One child point under parentPoint collects all of this policy's messages.
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("关联主实体", "LinkEntityPolicy_0", BOS_ENTITY_CORE));

        // 出厂设置的必录项
        for (String key : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.LINK_ENTRY)) {
            // Each key maps to one setting; keys not listed here fall to default and are ignored.
            switch (key) {
            case "fsourceentrykey":
                if (StringUtils.isBlank(sourceEntryKey)) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("源单关联实体", "LinkEntityPolicy_1", BOS_ENTITY_CORE)));
                }
                break;
            case "fsourcesubentrykey":
                if (StringUtils.isBlank(sourceSubEntryKey)) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("源单子单据体", "LinkEntityPolicy_2", BOS_ENTITY_CORE)));
                }
                break;
            case "ftargetentrykey":
                if (StringUtils.isBlank(targetEntryKey)) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("目标单关联实体", "LinkEntityPolicy_3", BOS_ENTITY_CORE)));
                }
                break;
            case "ftargetsubentrykey":
                if (StringUtils.isBlank(targetSubEntryKey)) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("目标单子单据体", "LinkEntityPolicy_4", BOS_ENTITY_CORE)));
                }
                break;
            case "fsourcelayout":
                if (StringUtils.isBlank(sourceLayout)) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                            ResManager.loadKDString("源单选单视图", "LinkEntityPolicy_5", BOS_ENTITY_CORE)));
                }
                break;
            case "flinkrecord":
                // This setting is a switch, so it demands Link and uses the must-enable message
                // rather than the must-input one.
                if (linkRecordType != LinkRecordType.Link) {
                    checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustEnableMessage(
                            ResManager.loadKDString("记录关联关系", "LinkEntityPolicy_6", BOS_ENTITY_CORE)));
                }
                break;
            default:
                break;
            }
        }

        // Each side is resolved against its own main type; a null result means its message was
        // already added.
        EntityType srcEntity = checkEntity(srcMainType, sourceEntryKey, sourceSubEntryKey, checkPoint, checkResult,
                ResManager.loadKDString("源单", "LinkEntityPolicy_7", BOS_ENTITY_CORE));
        EntityType tgtEntity = checkEntity(tgtMainType, targetEntryKey, targetSubEntryKey, checkPoint, checkResult,
                ResManager.loadKDString("目标单", "LinkEntityPolicy_8", BOS_ENTITY_CORE));

        // 记录关联关系时，目标单关联主实体下须有关联子实体
        if (linkRecordType == LinkRecordType.Link && tgtEntity != null && !hasLinkEntry(tgtMainType, tgtEntity.getName())) {
            // Reached only when links are recorded and the target entity resolved; an unknown
            // target key was already reported, so no second message about the link entry is added.
            checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                    "目标单关联主实体[%s]下没有关联关系子实体，无法记录关联关系，请修改关联主实体或取消记录关联关系",
                    "LinkEntityPolicy_9", BOS_ENTITY_CORE), PolicyCheckHelper.entityCaption(tgtEntity)));
        }
    }

    /**
     * The link entity of one bill, or null after reporting why it cannot be used. The sub-entry,
     * when set, must be a sub-entry of that entity.
     */
    private EntityType checkEntity(MainEntityType mainType, String entryKey, String subEntryKey, CheckPoint checkPoint,
            CheckResult checkResult, String billCaption) {
        // A blank entryKey means the bill head, so the main type itself is the link entity.
        EntityType entity = mainType;
        if (StringUtils.isNotBlank(entryKey)) {
            // A key absent from getAllEntities gives null here.
            entity = mainType.getAllEntities().get(entryKey);
            if (entity == null) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "%1$s关联主实体[%2$s]已不存在", "LinkEntityPolicy_10", BOS_ENTITY_CORE), billCaption, entryKey));
                // Returning early skips the sub-entry check, since without the link entity there
                // is no parent to compare against.
                return null;
            }
        }

        if (StringUtils.isNotBlank(subEntryKey)) {
            // Looked up among all entities of the bill, not only the children of entity, so the
            // parent comparison below is what ties it to the link entity.
            EntityType subEntity = mainType.getAllEntities().get(subEntryKey);
            // instanceof is also false for null, so an unknown key and a key of an entity that is
            // not a sub-entry give the same message.
            if (!(subEntity instanceof SubEntryType)) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "%1$s子单据体[%2$s]已不存在", "LinkEntityPolicy_11", BOS_ENTITY_CORE), billCaption, subEntryKey));
            } else if (subEntity.getParent() == null || !StringUtils.equalsIgnoreCase(subEntity.getParent().getName(), entity.getName())) {
                // Parent names are compared case-insensitively. A sub-entry under entryentity
                // passes for link entity EntryEntity. It fails when the link entity is the head or
                // another entry.
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "%1$s子单据体[%2$s]不属于关联主实体[%3$s]", "LinkEntityPolicy_12", BOS_ENTITY_CORE),
                        billCaption, PolicyCheckHelper.entityCaption(subEntity), PolicyCheckHelper.entityCaption(entity)));
            }
        }
        // Returned even when the sub-entry failed its check, so the link-entry check for the
        // target can still run.
        return entity;
    }

    private static boolean hasLinkEntry(MainEntityType tgtMainType, String linkEntityKey) {
        // The link set is fetched by the target bill's name; with none there is no link entry, so
        // recording links fails the check.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(tgtMainType.getName());
        if (linkSet == null) {
            return false;
        }
        for (LinkSetItemElement item : linkSet.getItems()) {
            // An item with a blank parent key belongs to the bill head, so it is matched against
            // the main type name; this is how a head-level link entity (blank targetEntryKey)
            // finds its link entry.
            String parentKey = StringUtils.isBlank(item.getParentEntityKey()) ? tgtMainType.getName() : item.getParentEntityKey();
            // The item must also name a link entity key; an item under the right parent without
            // one does not count.
            if (StringUtils.equalsIgnoreCase(parentKey, linkEntityKey) && StringUtils.isNotBlank(item.getLinkEntityKey())) {
                return true;
            }
        }
        return false;
    }
}

package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;

/**
 * Which attachment panel of the source bill fills which panel of the target bill. The designer
 * keeps one item per target panel; an item without a source panel maps nothing.
 */
public class AttachmentPanelMapPolicy implements Serializable {
    private static final long serialVersionUID = 5016937218794455317L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    private List<AttachmentPanelMapItem> items = new ArrayList<>();

    public AttachmentPanelMapPolicy() {
    }

    /**
     * The live list of items.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = AttachmentPanelMapItem.class)
    public List<AttachmentPanelMapItem> getItems() {
        return items;
    }

    public void setItems(List<AttachmentPanelMapItem> items) {
        // Null becomes an empty list, so items is never null; getItems hands out this same list.
        this.items = items == null ? new ArrayList<>() : items;
    }

    /**
     * Checks that every item that names a source panel names its target panel, that no target
     * panel is filled twice, and that a map exists when the factory settings require one.
     */
    public void check(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
        CheckPoint checkPoint = new CheckPoint(parentPoint,
                ResManager.loadKDString("附件面板映射", "AttachmentPanelMapPolicy_0", BOS_ENTITY_CORE));

        boolean anyMapped = false;
        Set<String> targets = new HashSet<>();
        Set<String> reported = new HashSet<>();
        // Rows are counted before skipping, so messages give the row's place including empty rows.
        int row = 0;
        for (AttachmentPanelMapItem item : items) {
            row++;
            // Null rows and rows without a source panel are skipped and count as no map.
            if (item == null || StringUtils.isBlank(item.getSourceAttachmentPanel())) {
                continue;
            }
            anyMapped = true;
            String target = item.getTargetAttachmentPanel();
            // A row with a source but no target is an error, and its target is not recorded.
            if (StringUtils.isBlank(target)) {
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "第%1$s行：源单附件面板[%2$s]没有设置目标单附件面板", "AttachmentPanelMapPolicy_1", BOS_ENTITY_CORE),
                        row, item.getSourceAttachmentPanel()));
            } else if (!targets.add(target) && reported.add(target)) {
                // The second set reports each target once: three rows on panel A give one message.
                checkResult.addErrorMessage(checkPoint, String.format(ResManager.loadKDString(
                        "目标单附件面板[%s]设置了多条映射，只能保留一条", "AttachmentPanelMapPolicy_2", BOS_ENTITY_CORE), target));
            }
        }

        // Applies only when the factory settings name attachmentPanelMapPolicy as required; a row
        // with a source panel satisfies it even if its target is missing.
        for (String key : PolicyCheckHelper.getMustInputKeys(elementMap, ExtControlModelEnum.ATTACHMENT_MAPPING)) {
            if ("attachmentPanelMapPolicy".equals(key) && !anyMapped) {
                checkResult.addErrorMessage(checkPoint, PolicyCheckHelper.mustInputMessage(
                        ResManager.loadKDString("源单附件面板", "AttachmentPanelMapPolicy_3", BOS_ENTITY_CORE)));
            }
        }
    }
}

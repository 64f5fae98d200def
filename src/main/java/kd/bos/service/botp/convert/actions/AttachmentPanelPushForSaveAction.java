package kd.bos.service.botp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * The attachment panel step of a push-and-save batch: loads the source attachments of each target
 * bill like a plain push, and registers them on the result manager by target bill id until the
 * save step has persisted them with the saved bill.
 */
public class AttachmentPanelPushForSaveAction extends AttachmentPanelPushAction {

    public AttachmentPanelPushForSaveAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doAction() {
        // The parent push step runs first. The attachment map read below is taken from the target
        // heads after it has finished.
        super.doAction();
        ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        if (targetExtDataSet == null) {
            return;
        }
        // Only head entities of the target main type are visited, so there is one entry per target
        // bill.
        ExtendedDataEntity[] headExtEntitys = targetExtDataSet.FindByEntityKey(context.getTargetMainType().getName());
        for (ExtendedDataEntity headExtEntity : headExtEntitys) {
            Map<String, List<AttachmentItemInfo>> attachInfoMap =
                    (Map<String, List<AttachmentItemInfo>>) headExtEntity.getValue("botp_source_attachmentpanel_infos");
            // Heads without attachments are skipped, so the manager only holds entries for bills
            // that carry some.
            if (attachInfoMap == null || attachInfoMap.isEmpty()) {
                continue;
            }
            // Keyed by the target bill id. A later head with the same id replaces the earlier map.
            resultManager.getBillAttachmentPanelInfos().put(headExtEntity.getBillPkId(), attachInfoMap);
        }
    }
}

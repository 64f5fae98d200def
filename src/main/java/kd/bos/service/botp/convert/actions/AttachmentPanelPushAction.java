/*
 * Prepares attachment-panel data for pushed target bills. The action reads the compiled
 * attachment-panel mappings and keeps only those that name a source panel. For each main target
 * entity that has not failed, it collects the ids of its source rows and stores them on the
 * entity. It then stores the attachment info loaded for those ids, grouped by key, for a later
 * step to copy.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.helper.AttachmentPanelConvertHelper;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.AttachmentPanelMap;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class AttachmentPanelPushAction extends AbstractConvertAction {


    public AttachmentPanelPushAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();

        MainEntityType targetEntityType = ruleContext.getContext().getTargetMainType();
        MainEntityType sourceEntityType = ruleContext.getContext().getSourceMainType();

        //取自定义转换规则
        Map<String, AttachmentPanelMap> attachmentPanelMapRules = ruleContext.getRuleCompiler().getAttachmentPanelMaps();
        // With no attachment-panel mappings on the rule, the action ends without touching any
        // target entity.
        if(attachmentPanelMapRules==null||attachmentPanelMapRules.isEmpty()){
           return;
        }
        //不为空的inputkey
        attachmentPanelMapRules = attachmentPanelMapRules.entrySet().stream().filter(x->StringUtils.isNotBlank(x.getValue().getSourceAttachmentPanelKey()))
                .collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));

        if(attachmentPanelMapRules.isEmpty()){
            return;
        }

        //目标单
        ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        // Only main-entity rows are processed, because attachment panels are loaded for each bill.
        ExtendedDataEntity[] targetExtDataEntitys = targetExtDataSet.FindByEntityKey(targetEntityType.getName());

        loadAttachmentInfos(targetExtDataEntitys,sourceEntityType,attachmentPanelMapRules);

    }

    /**
     * (源单id,源单附件列表)
     * @param targetExtDataEntitys
     * @param sourceEntityType
     * @param attachmentPanelMapRules
     */
    protected void loadAttachmentInfos(ExtendedDataEntity[] targetExtDataEntitys,
                                       MainEntityType sourceEntityType,
                                       Map<String, AttachmentPanelMap> attachmentPanelMapRules) {
        //下推的目标单id->源单id列表
        Map<Object, List<Object>> savingTargetBillSourceIds = this.resultManager.getSavingTargetBillSourceIds();

        for (int i = 0; i < targetExtDataEntitys.length; i++) {
            ExtendedDataEntity extDataEntity = targetExtDataEntitys[i];
            // Bills that have already failed under this rule are skipped, so no attachment data is
            // loaded for them.
            if (this.ruleResultManager.isFail(extDataEntity.getBillPkId())) {
                continue;
            }
            //源单行列表
            List<DynamicObject> sourceRows = (List<DynamicObject>)(extDataEntity.getValue("ConvertSource"));
            if(sourceRows==null||sourceRows.isEmpty()){
                continue;
            }
            //下推的目标单id->源单id列表
            List<Object> pushedTargetBillSourceIds = savingTargetBillSourceIds.get(extDataEntity.getBillPkId());
            // A list already stored on the entity is reused, so ids collected earlier stay in
            // place and new ones are appended.
            List<Object> sourcePks = (List<Object>)extDataEntity.getValue("botp_attachment_mapping_source_row_ids");
            if(sourcePks==null){
                sourcePks = new ArrayList<>(sourceRows.size());
            }
            for (DynamicObject sourceBill: sourceRows){
                Object sourceId = sourceBill.get("id");
                // Avoids duplicate ids: source rows with ids 7, 7, 9 added to an empty list give
                // [7, 9].
                if(!sourcePks.contains(sourceId)){
                    sourcePks.add(sourceId);
                }
            }
            // Written back because the list may have just been created; for a list that was
            // already stored, this rewrites the same reference.
            extDataEntity.setValue("botp_attachment_mapping_source_row_ids",sourcePks);
            Map<String, List<AttachmentItemInfo>> attachInfoMap =
                    AttachmentPanelConvertHelper.loadAttachInfoMap(sourceEntityType, attachmentPanelMapRules, sourcePks, pushedTargetBillSourceIds);

            // The loaded attachment info, grouped by key, is kept on the target entity under a
            // fixed key for later use.
            extDataEntity.setValue("botp_source_attachmentpanel_infos",attachInfoMap);
        }
    }
}

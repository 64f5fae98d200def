/*
 * Defines which attachment-panel mappings of a conversion rule can be locked, with items read at
 * run time instead of from a fixed list. buildParamExtclose4MultiSelectRow reads the target bill
 * number from the "TargetBill" custom parameter and resolves its main entity type. It then reads
 * that form's runtime metadata and offers every AttachmentPanelAp as a key and name pair, in a
 * stable order. Enabled panel keys are returned as names unchanged. The multi-select lock is built
 * from rows of the attachmentpanelmappolicy entry, matched on its targetattachmentpanel column.
 * The getter of AttachmentPanelMapItem.targetAttachmentPanel serves as the entry key reader.
 */
package kd.bos.designer.botp.extcontrol.model.convert;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.designer.botp.extcontrol.model.AbstractEntryExtControlModel;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.AttachmentPanelMapItem;
import kd.bos.entity.botp.AttachmentPanelMapPolicy;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description：附件面板映射可修改配置
 */
public class AttachmentMappingModel extends AbstractEntryExtControlModel {



    @Override
    public ExtControlModelEnum getModelEnum(){
        return ExtControlModelEnum.ATTACHMENT_MAPPING;
    }
    @Override
    public String getTitle(){
        return ResManager.loadKDString("附件面板映射可修改配置", "AttachmentMappingModel_0", "bos-botp-formplugin");
    }
    @Override
    public String getTableColName(){
        return ResManager.loadKDString("目标单附件面板", "AttachmentMappingModel_1", "bos-botp-formplugin");
    }

    @Override
    public String getTabKeyInParentView(){
        return "tabpageap";
    }


    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter){
        ExtControlParam extControlParam = new ExtControlParam();
        Optional<MainEntityType> mainType = getTgtMainType(formShowParameter);
        // A blank TargetBill or an unknown entity number yields a param with no items, so nothing
        // can be selected.
        if (!mainType.isPresent()) {
            return extControlParam;
        }
        List<ControlAp<?>> attachmentPanels = getAttachmentPanels(mainType.get().getName());
        for(ControlAp<?> attachmentPanel : attachmentPanels){
            // The panel's control key identifies the item, and the panel name in the current
            // locale is its label.
            extControlParam.addParam(new ExtControlParam.Param(attachmentPanel.getKey(),attachmentPanel.getName().getLocaleValue()));
        }
        return extControlParam;
    }

    private Optional<MainEntityType> getTgtMainType(FormShowParameter formShowParameter) {
        // The custom parameter must be a String; any other type fails the cast with a
        // ClassCastException.
        String tgtEntityNumber = (String) formShowParameter.getCustomParam("TargetBill");
        if (StringUtils.isBlank(tgtEntityNumber)) {
            return Optional.empty();
        }
        // ofNullable turns a null from the metadata cache into an empty Optional, which the caller
        // checks.
        return Optional.ofNullable(EntityMetadataCache.getDataEntityType(tgtEntityNumber));
    }

    /**
     * Looks up the form id by its number and reads the runtime form metadata, then keeps only the
     * AttachmentPanelAp items.
     */
    private List<ControlAp<?>> getAttachmentPanels(String formId) {
        // 取当前使用数据
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);

        // 找出所有附件面板，按parentId、index排序
        List<ControlAp<?>> aps = formMetadata.getItems().stream().filter(
                item -> item instanceof AttachmentPanelAp)
                .sorted((o1, o2) -> {
                    int compareValue;
                    // Panels without a parent id sort first, then panels are ordered by the
                    // natural order of their parent ids, and ties are broken by index. For
                    // example, (no parent, index 2), (parent "a", index 1) and (parent "a", index
                    // 0) sort as no parent first, then a/0, then a/1.
                    if (o1.getParentId() == null && o2.getParentId() == null) {
                        compareValue = 0;
                    } else if (o1.getParentId() == null && o2.getParentId() != null) {
                        compareValue = -1;
                    } else if (o1.getParentId() != null && o2.getParentId() == null) {
                        compareValue = 1;
                    } else {
                        compareValue = o1.getParentId().compareTo(o2.getParentId());
                    }
                    if (compareValue != 0) {
                        return compareValue;
                    }
                    // 如果两个元素的parentId相同，则根据index排序
                    return Integer.compare(o1.getIndex(), o2.getIndex());
                })
                .collect(Collectors.toList());
        return aps;

    }
    @Override
    protected PageLockModel buildPageLockForMultiSelect(IFormView parentFormView){
        // The entry rows whose targetattachmentpanel value matches a selected panel become the
        // rows locked in the attachmentpanelmappolicy entry.
        Set<Integer> rows = matchEntryRow(parentFormView,"attachmentpanelmappolicy","targetattachmentpanel");
        return PageLockModel.createInstanceByRows("attachmentpanelmappolicy",rows);
    }
    @Override
    public Method getReadMethodFromEntryPk() throws Exception{
        // Uses commons-beanutils on a fresh AttachmentPanelMapItem to get the getter of
        // targetAttachmentPanel. Reflection errors propagate to the caller through the throws
        // clause.
        PropertyDescriptor searchPropertyDesc = PropertyUtils.getPropertyDescriptor(new AttachmentPanelMapItem(),"targetAttachmentPanel");
        return searchPropertyDesc.getReadMethod();
    }

    @Override
    public Class getCarryType(){
        return AttachmentPanelMapPolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement){
        return ruleElement.getAttachmentPanelMapPolicy();
    }
    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement){
        // No renaming is needed here, because panel keys are used as names directly. Only enabled
        // params count, and duplicates collapse in the set.
        return multiSelectExtElement.getExtControlParam().getParams()
                .stream()
                .filter(ExtControlParam.Param::isEnable)
                .map(ExtControlParam.Param::getKey)
                .collect(Collectors.toSet());
    }

}

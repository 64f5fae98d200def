/*
 * Opens the extension page inside the rule form's "flex_extclose" container and closes it again.
 * showExtControlFlex marks the panel as shown in the page cache and builds a FormShowParameter
 * that targets a reusable child page id. The inner DataTransferHelper then attaches entry data as
 * JSON custom params, chosen by the model type of the tab cached as "tab_select".
 * unshowExtCloseFlex passes the child page id to DataHelper.doReceiveXML, which saves the child's
 * selections into the cache. It then forgets the id and, if asked, hides the panel and swaps the
 * arrow buttons. The child page id lives in the page cache, so it must be read before it is
 * cleared.
 */
package kd.bos.designer.botp.extcontrol.helper;

import dm.jdbc.util.IDGenerator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.common.RuleFormConst;
import kd.bos.designer.botp.common.RuleFormHelper;
import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ShowFormHelper implements ExtControlConstant, RuleFormConst {

    /**
     * Page cache key for the child page id, shared by opening and closing so both address the same
     * child view.
     */
    private static final String CHILD_PAGEID = "child_pageid";

    private AbstractFormPlugin formPlugin;

    private DataTransferHelper dataTransferHelper;

    private DataHelper dataHelper;

    private RuleFormHelper ruleFormHelper;

    /**
     * 此类需要的全部ViewModel对象
     */
    private Map<String, ViewExtControlModel> extControlModelByTabKey;

    public ShowFormHelper(AbstractFormPlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.dataTransferHelper = new DataTransferHelper();
        this.dataHelper = new DataHelper();
        this.ruleFormHelper = new RuleFormHelper(formPlugin);
    }


    /**
     * mapKey: tbKey
     * @return  转单规则关闭扩展页签对应的所有"相应View模型"的容器
     */
    private Map<String, ViewExtControlModel> getExtControlModelByTabKey() {
        // Built once per instance; two view models with the same tab key make toMap throw.
        if(extControlModelByTabKey==null) {
            List<ViewExtControlModel> extControlModelListenter = ExtControlModelFactory.getViewModelListener();
            extControlModelByTabKey = extControlModelListenter.stream().collect(Collectors.toMap(ViewExtControlModel::getTabKeyInParentView, view -> view));
        }
        return extControlModelByTabKey;
    }

    /**
     * 关闭扩展点
     */
    public void unshowExtCloseFlex(boolean close) {
        // The save must run before clearChildPageId. Otherwise getChildPageId would generate a
        // fresh id that matches no open view, and doReceiveXML would return without saving.
        dataHelper.doReceiveXML(formPlugin, getChildPageId());
        clearChildPageId();
        // With close false the panel stays visible; only the selections are saved and the id is
        // reset, so the next call generates a new id.
        if(close) {
            formPlugin.getPageCache().put("PAGECACHE_KEY_FLEX_SHOW", Boolean.FALSE.toString());
            formPlugin.getView().setVisible(false,"flex_extclose");
            formPlugin.getView().setVisible(false,"button_down_extclose");
            formPlugin.getView().setVisible(true,"button_up_extclose");
        }
    }

    public void showExtControlFlex(String formId){
        // Records in the page cache that the panel is open before the child form is shown in it.
        formPlugin.getPageCache().put("PAGECACHE_KEY_FLEX_SHOW", Boolean.TRUE.toString());
        formPlugin.getView().setVisible(true,"flex_extclose");


        FormShowParameter flexFormParameter = getFormShowParameter(formId);
        // Forwards the parent's "tab_select" value to the child form as a custom param.
        flexFormParameter.getCustomParams().put("tab_select", formPlugin.getPageCache().get("tab_select"));

        formPlugin.getView().showForm(flexFormParameter);
        // Button visibility is the reverse of the closed state set in unshowExtCloseFlex.
        formPlugin.getView().setVisible(true,"button_down_extclose");
        formPlugin.getView().setVisible(false,"button_up_extclose");
    }

    /**
     * 构建在flex_extclose容器中打开扩展页面的参数
     * @param formId  扩展页面的表单id
     * @return formParameter
     */
    private FormShowParameter getFormShowParameter(String formId) {
        FormShowParameter flexFormParameter = new FormShowParameter();
        flexFormParameter.setFormId(formId);
        flexFormParameter.getOpenStyle().setTargetKey("flex_extclose");
        flexFormParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Reuses the cached id, so showing again without closing targets the same child page id.
        flexFormParameter.setPageId(this.getChildPageId());

        // 扩展弹出页面回传xml前 弹出的加工
        dataTransferHelper.tryBuildBillTypeMapping(flexFormParameter);
        dataTransferHelper.tryBuildFieldMapping(flexFormParameter);
        dataTransferHelper.tryBuildAttachmentMapping(flexFormParameter);
        dataTransferHelper.tryBuildExtendPlugin(flexFormParameter);
        dataTransferHelper.tryBuildBusinessRule(flexFormParameter);

        return flexFormParameter;
    }

    /**
     * 获取子页面id, 没有则生成并存入页面缓存
     */
    public String getChildPageId() {
        String childPageId = formPlugin.getPageCache().get(CHILD_PAGEID);
        if(StringUtils.isNotBlank(childPageId)) {
            return childPageId;
        }
        // A newly generated id is cached, so later calls return it until clearChildPageId removes
        // it.
        childPageId = IDGenerator.generateStrId();
        formPlugin.getPageCache().put(CHILD_PAGEID, childPageId);
        return childPageId;
    }

    private void clearChildPageId() {
        formPlugin.getPageCache().remove(CHILD_PAGEID);
    }

    /**
     * 弹出扩展页面前的数据加工
     */
    class DataTransferHelper {

        /**
         * 加工单据类型映射的数据
         * 通过formCustomParam传给弹出页面
         */
        private void tryBuildBillTypeMapping(FormShowParameter flexFormParameter) {
            ViewExtControlModel viewExtControlModel = getExtControlModelByTabKey().get(getTabKeyFromPageCache());
            if(ExtControlModelEnum.BILLTYPE_MAPING != viewExtControlModel.getModelEnum()) {
                return ;
            }

            ExtControlParam extControlParam = new ExtControlParam();

            // 获取sourceBillType的itemDescription
            Map<String,ComboItem> comboItemMap = ruleFormHelper.buildSourceBillTypeItems();

            // 获取分录数据
            DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity("billtypemappolicy");

            for (DynamicObject dynamicObject : entryEntity) {
                String fieldKey = (String) dynamicObject.get("billtypemapitemid");
                String fieldName = (String) dynamicObject.get("sourcebilltype");
                ComboItem comboItem = comboItemMap.get(fieldName);
                if(comboItem == null) {
                    continue;
                }
                // The param key is the mapping row's item id and the value is the combo caption in
                // the current locale.
                extControlParam.addParam(new ExtControlParam.Param(fieldKey,comboItem.getCaption().getLocaleValue()));
            }

            // The serialized ExtControlParam is passed to the child page under this custom param
            // key.
            flexFormParameter.getCustomParams().put("formparameter_customparam_billtypemapping", SerializationUtils.toJsonString(extControlParam));
        }

        private void tryBuildFieldMapping(FormShowParameter flexFormParameter) {
            ViewExtControlModel viewExtControlModel = getExtControlModelByTabKey().get(getTabKeyFromPageCache());
            if(ExtControlModelEnum.FIELD_MAPING != viewExtControlModel.getModelEnum()) {
                return ;
            }
            ExtControlParam extControlParam = new ExtControlParam();
            // 获取分录数据
            DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity("fieldmappolicy");

            for (DynamicObject dynamicObject : entryEntity) {
                // The param key is the target field key and the value is its display name.
                String fieldKey = (String) dynamicObject.get("ftargetfield");
                String fieldName = (String) dynamicObject.get("ftargetfieldname");
                extControlParam.addParam(new ExtControlParam.Param(fieldKey,fieldName));
            }

            flexFormParameter.getCustomParams().put("formparameter_customparam_fieldmapping", SerializationUtils.toJsonString(extControlParam));
        }

        private void tryBuildAttachmentMapping(FormShowParameter flexFormParameter) {
            ViewExtControlModel viewExtControlModel = getExtControlModelByTabKey().get(getTabKeyFromPageCache());
            if(ExtControlModelEnum.ATTACHMENT_MAPPING != viewExtControlModel.getModelEnum()) {
                return ;
            }
            // Passes the parent form's own "TargetBill" custom param through to the child
            // unchanged.
            Object currentAttachment = formPlugin.getView().getFormShowParameter().getCustomParam("TargetBill");
            flexFormParameter.getCustomParams().put("TargetBill", currentAttachment);
        }

        private void tryBuildExtendPlugin(FormShowParameter flexFormParameter) {
            ViewExtControlModel viewExtControlModel = getExtControlModelByTabKey().get(getTabKeyFromPageCache());
            if(ExtControlModelEnum.EXTEND_PLUGIN != viewExtControlModel.getModelEnum()) {
                return;
            }

            ExtControlParam extControlParam = new ExtControlParam();
            // 获取分录数据
            DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity("pluginpolicy");

            for (DynamicObject dynamicObject : entryEntity) {
                // The plugin class name serves as both key and value of the param.
                String fieldKey = (String) dynamicObject.get("f_pl_classname");
                String fieldName = (String) dynamicObject.get("f_pl_classname");
                extControlParam.addParam(new ExtControlParam.Param(fieldKey,fieldName));
            }

            flexFormParameter.getCustomParams().put("formparameter_customparam_extendplugin", SerializationUtils.toJsonString(extControlParam));
        }

        private void tryBuildBusinessRule(FormShowParameter flexFormParameter) {
            ViewExtControlModel viewExtControlModel = getExtControlModelByTabKey().get(getTabKeyFromPageCache());
            if(ExtControlModelEnum.BUSINESS_RULE != viewExtControlModel.getModelEnum()) {
                return ;
            }

            ExtControlParam extControlParam = new ExtControlParam();
            // 获取分录数据
            DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity("bizrulepolicy");

            for (DynamicObject dynamicObject : entryEntity) {
                // The param key is the business rule id and the value is its description.
                String fieldKey = (String) dynamicObject.get("br_id");
                String fieldName = (String) dynamicObject.get("br_bizruledesc");
                extControlParam.addParam(new ExtControlParam.Param(fieldKey, fieldName));
            }

            flexFormParameter.getCustomParams().put("formparameter_customparam_businessrule", SerializationUtils.toJsonString(extControlParam));
        }

        /**
         * 从缓存获取tabKey
         */
        private String getTabKeyFromPageCache() {
            // Reads the same "tab_select" value that showExtControlFlex forwards to the child, and
            // falls back to "tbpage_base" when it is blank.
            String tabKey = formPlugin.getPageCache().get("tab_select");
            if(StringUtils.isBlank(tabKey)) {
                tabKey = "tbpage_base";
            }
            return tabKey;
        }
    }
}

/*
 * Opens and closes the extension-control panel for a form plugin. Showing the panel opens a child
 * form inside the "flex_extclose" container under a page id kept in the page cache. The rows of
 * the rewrite-formula and business-rule entries are passed to it as JSON custom params. Hiding the
 * panel first has WBDataHelper save the child's state into the parent's cache, then drops the page
 * id, so the next show gets a new one. PAGECACHE_KEY_FLEX_SHOW records whether the panel is shown,
 * alongside the swap between the down and up buttons.
 */
package kd.bos.designer.botp.extcontrol.helper;

import dm.jdbc.util.IDGenerator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.common.WBExtControlConstant;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Desc:扩展控制面板框架代理
 */
public class WBShowFormHelper implements WBExtControlConstant, WBRuleFormConst {

    /**
     * Page-cache key for the child page id that the show and close steps share.
     */
    private static final String CHILD_PAGEID = "child_pageid";
    private AbstractFormPlugin formPlugin;
    private DataTransferHelper dataTransferHelper;

    private WBDataHelper dataHelper;

    public WBShowFormHelper(AbstractFormPlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.dataTransferHelper = new DataTransferHelper();

        this.dataHelper = new WBDataHelper();
    }

    /**
     * 关闭扩展控制面板delegate
     *
     * @param close 是否隐藏面板
     */
    public void unshowExtCloseFlex(boolean close) {

        // This must run before clearChildPageId: once the id is cleared, getChildPageId would
        // create a fresh one, no child view would be found, and nothing would be saved.
        dataHelper.doReceiveXML(formPlugin, this.getChildPageId());

        this.clearChildPageId();

        // With close false, the data is still saved and the id cleared, but the panel stays
        // visible.
        if (close) {
            formPlugin.getPageCache().put("PAGECACHE_KEY_FLEX_SHOW", Boolean.FALSE.toString());
            formPlugin.getView().setVisible(false, "flex_extclose");
            formPlugin.getView().setVisible(false, "button_down_extclose");
            formPlugin.getView().setVisible(true, "button_up_extclose");
        }

    }


    /**
     * 显示扩展控制面板delegate
     *
     * @param formId 子页面formId
     */
    public void showExtControlFlex(String formId) {
        formPlugin.getPageCache().put("PAGECACHE_KEY_FLEX_SHOW", Boolean.TRUE.toString());
        formPlugin.getView().setVisible(true, "flex_extclose");
        FormShowParameter flexFormParameter = this.getFormShowParameter(formId);
        // The page id from getChildPageId is set on the parameter before the form opens, so a
        // later unshowExtCloseFlex finds this same child view.
        formPlugin.getView().showForm(flexFormParameter);
        formPlugin.getView().setVisible(true, "button_down_extclose");
        formPlugin.getView().setVisible(false, "button_up_extclose");
    }

    /**
     * 获取页面显示参数,附带前端控件需要的参数
     *
     * @param formId
     * @return
     */
    private FormShowParameter getFormShowParameter(String formId) {
        FormShowParameter flexFormParameter = new FormShowParameter();
        flexFormParameter.setFormId(formId);
        flexFormParameter.getOpenStyle().setTargetKey("flex_extclose");
        flexFormParameter.getOpenStyle().setShowType(ShowType.InContainer);
        flexFormParameter.setPageId(this.getChildPageId());
        // 改写公式信息
        dataTransferHelper.tryBuildRewriteFormula(flexFormParameter);
        // 业务规则信息
        dataTransferHelper.tryBuildBusinessRule(flexFormParameter);

        return flexFormParameter;
    }

    /**
     * 获取pageid
     *
     * @return
     */
    public String getChildPageId() {
        String childPageId = formPlugin.getPageCache().get(CHILD_PAGEID);
        // A missing or blank id is replaced by a newly generated one, which is cached, so repeated
        // calls return the same id until clearChildPageId runs.
        if (StringUtils.isNotBlank(childPageId)) {
            return childPageId;
        }
        childPageId = IDGenerator.generateStrId();
        formPlugin.getPageCache().put(CHILD_PAGEID, childPageId);
        return childPageId;
    }

    /**
     * 清除childpageid
     */
    private void clearChildPageId() {
        formPlugin.getPageCache().remove(CHILD_PAGEID);
    }

    /**
     * DataTransferHelper
     * <p>
     * 父视图向子视图传递参数
     */
    class DataTransferHelper {
        /**
         * 改写公式页签
         *
         * @param flexFormParameter
         */
        private void tryBuildRewriteFormula(FormShowParameter flexFormParameter) {
            ExtControlParam extControlParam = new ExtControlParam();
            DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity("entryentity_wb");
            for (DynamicObject dynamicObject : entryEntity) {
                // String.valueOf turns any id type into text, and a null id becomes the string
                // "null"; br_id below is cast instead, so it must already hold a String.
                String fieldKey = String.valueOf(dynamicObject.get("wb_id"));
                String fieldName = (String) dynamicObject.get("wb_formuladesc");
                extControlParam.addParam(new ExtControlParam.Param(fieldKey, fieldName));
            }
            // Each row becomes a pair of id and formula description, and the pairs are sent as
            // JSON under this custom param key.
            flexFormParameter.getCustomParams().put("formparmeter_customparam_rewriteformual_wb", SerializationUtils.toJsonString(extControlParam));
        }

        /**
         * 业务规则页签
         *
         * @param flexFormParameter
         */
        private void tryBuildBusinessRule(FormShowParameter flexFormParameter) {
            ExtControlParam extControlParam = new ExtControlParam();
            DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity("entryentity_br");
            for (DynamicObject dynamicObject : entryEntity) {
                String fieldKey = (String) dynamicObject.get("br_id");
                String fieldName = (String) dynamicObject.get("br_bizruletruedesc");
                extControlParam.addParam(new ExtControlParam.Param(fieldKey, fieldName));
            }
            // Business rules are passed the same way, as pairs of id and description, under their
            // own key.
            flexFormParameter.getCustomParams().put("formparmeter_customparam_businessrule_wb", SerializationUtils.toJsonString(extControlParam));
        }
    }
}

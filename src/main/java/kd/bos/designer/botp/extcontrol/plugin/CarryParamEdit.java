/*
 * A form plugin that edits the carry settings for one pair of source and target bills. The pair
 * comes from the custom params "fsourcebill" and "ftargetbill". When the form opens, a stored
 * record is loaded through CarryParamDataHelper and sets two checkboxes. The target bill's
 * convertible fields are collected next, and each tab's entry grid is then filled with rows from
 * that tab's view model, with a "must" flag taken from the stored JSON. On save, the checked rows
 * of every grid become a JSON list of ExtControlElement and are written back through the helper;
 * success closes the form and writes an app log. tabMap and typeMap share the same tab keys, and
 * both the loading and the saving loops walk tabMap.
 */
package kd.bos.designer.botp.extcontrol.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.designer.botp.FieldSeqComparator;
import kd.bos.designer.botp.extcontrol.helper.CarryParamDataHelper;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.utils.log.LogInAppInfo;
import kd.bos.service.ServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class CarryParamEdit extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Fetched when the plugin is constructed; it is used only by addLog after a successful save.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Keys of the two checkbox fields; afterCreateNewData writes them and save reads them back.
     */
    private static final String FILEDNUMBER_FOR_BTN_CREATE_RULE = "btn_create_rule";
    private static final String FILEDNUMBER_FOR_BTN_CARRY_CREATE_RULE = "btn_carry_create_rule";
    private static final String BTN_SAVE = "btnok";
    private CarryParamDataHelper carryParamDataHelper = new CarryParamDataHelper();
    /**
     * Maps each tab page key to its view model, built in initialize; createBaseTapPage looks up
     * every tabMap key here.
     */
    private Map<String, ViewExtControlModel> extControlModelByTabKey;
    /**
     * tabMap maps a tab page key to its entry grid key, and typeMap maps the same tab key to the
     * element type used on save; both are filled together in initialize.
     */
    private Map<String, String> tabMap;
    private Map<String, Integer> typeMap;

    @Override
    public void initialize() {

        this.addClickListeners(BTN_SAVE);
        List<ViewExtControlModel> extControlModelListenter = ExtControlModelFactory.getViewMustInputModelListener();
        // Collectors.toMap throws IllegalStateException if two models report the same tab key.
        extControlModelByTabKey = extControlModelListenter.stream().collect(Collectors.toMap(ViewExtControlModel::getTabKeyInParentView, view -> view));
        tabMap = new HashMap<>(10);
        typeMap = new HashMap<>(10);
        // The part of each grid key after the underscore becomes the field prefix in that grid:
        // "entryentity_base" gives "base", so its columns are base_field_number, base_field_name
        // and base_field_must.
        tabMap.put("tbpage_base", "entryentity_base");
        typeMap.put("tbpage_base", ExtControlModelEnum.BASE_INFO.getType());
        tabMap.put("tbpage_link", "entryentity_link");
        typeMap.put("tbpage_link", ExtControlModelEnum.LINK_ENTRY.getType());
        tabMap.put("tbpage_fieldmap", "entryentity_fieldmap");
        typeMap.put("tbpage_fieldmap", ExtControlModelEnum.FIELD_MAPING.getType());
        tabMap.put("tabpage_billtype", "entryentity_billtype");
        typeMap.put("tabpage_billtype", ExtControlModelEnum.BILLTYPE_MAPING.getType());
        tabMap.put("tabpageap", "entryentity_attch");
        typeMap.put("tabpageap", ExtControlModelEnum.ATTACHMENT_MAPPING.getType());
        tabMap.put("tbpage_groupby", "entryentity_group");
        typeMap.put("tbpage_groupby", ExtControlModelEnum.BILL_GROUP.getType());
        tabMap.put("tbpage_filter", "entryentity_filter");
        typeMap.put("tbpage_filter", ExtControlModelEnum.DATA_RANGE.getType());
        tabMap.put("tbpage_updatedata", "entryentity_biz");
        typeMap.put("tbpage_updatedata", ExtControlModelEnum.BUSINESS_RULE.getType());
        tabMap.put("tbpage_plugin", "entryentity_plugin");
        typeMap.put("tbpage_plugin", ExtControlModelEnum.EXTEND_PLUGIN.getType());
        tabMap.put("tbpage_option", "entryentity_option");
        typeMap.put("tbpage_option", ExtControlModelEnum.ADVANCED_OPTION.getType());
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Both bills are required; without either of them nothing is loaded and the grids stay
        // empty.
        String sourceBill = (String) getView().getFormShowParameter().getCustomParam("fsourcebill");
        String targetBill = (String) getView().getFormShowParameter().getCustomParam("ftargetbill");
        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBill)) {
            getView().showTipNotification(ResManager.loadKDString("未获取到源单与目标单, 无法加载配置信息。", "CarryParamEdit_0",
                    "bos-botp-formplugin", new Object[0]));
            return;
        }

        // If no record is stored, data is null, the checkboxes keep their defaults and
        // mustInputJson stays null, so every must flag starts false except the two entry-key rows.
        DynamicObject data = carryParamDataHelper.loadData(sourceBill, targetBill);
        String mustInputJson = null;
        if (data != null) {
            Boolean disableCreateRule = carryParamDataHelper.isDisableCreateRule(data);
            Boolean enableCarryCreateRule = carryParamDataHelper.isEnableCarryCreateRule(data);
            this.getModel().setValue(FILEDNUMBER_FOR_BTN_CREATE_RULE, disableCreateRule);
            this.getModel().setValue(FILEDNUMBER_FOR_BTN_CARRY_CREATE_RULE, enableCarryCreateRule);
            mustInputJson = carryParamDataHelper.getMustInputJson(data);
        }
        // buildFields runs before createBaseTapPage, so the field list it stores is already on the
        // form show parameter that each tab model receives.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetBill);
        buildFields(targetMainType);
        List<ExtControlElement> elements = new ArrayList<>();
        if (StringUtils.isNotBlank(mustInputJson)) {
            // The JSON has the same shape that generateElements writes on save: a list of
            // ExtControlElement.
            elements = SerializationUtils.fromJsonStringToList(mustInputJson, ExtControlElement.class);
        }
        createBaseTapPage(elements);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Only the save button is handled, since initialize registers a click listener for it
        // alone.
        if (BTN_SAVE.equals(source.getKey())) {
            save();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String selectedKey = "sd";

    }

    private void save() {

        String sourceBill = (String) getView().getFormShowParameter().getCustomParam("fsourcebill");
        String targetBill = (String) getView().getFormShowParameter().getCustomParam("ftargetbill");
        // This is the same check as on load; a missing bill aborts the save with a tip and nothing
        // is written.
        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBill)) {
            getView().showTipNotification(ResManager.loadKDString("未获取到源单与目标单, 操作失败。", "CarryParamEdit_1",
                    "bos-botp-formplugin", new Object[0]));
            return;
        }
        //复选框的值获取
        Boolean disableCreateRule = (Boolean) getModel().getValue(FILEDNUMBER_FOR_BTN_CREATE_RULE);
        Boolean enableCarryCreateRule = (Boolean) getModel().getValue(FILEDNUMBER_FOR_BTN_CARRY_CREATE_RULE);
        //底部分录表数值获取
        String mustInputJson = generateElements();
        // mustInputJson holds only rows whose must box is checked, grouped per tab.
        boolean result = carryParamDataHelper.updateData(sourceBill, targetBill, disableCreateRule, enableCarryCreateRule, mustInputJson);
        if (result) {
            // The success message is shown on the parent view because this view closes right after
            // it; the log is written only on this success path.
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("出厂管控设置保存成功。",
                    "CarryParamEdit_2", "bos-botp-formplugin", new Object[0]));
            getView().sendFormAction(getView().getParentView());
            getView().close();
            addLog();
        } else {
            getView().showErrorNotification(ResManager.loadKDString("出厂管控设置保存失败, 请重试。", "CarryParamEdit_3",
                    "bos-botp-formplugin", new Object[0]));
        }
    }

    //出厂管控配置保存成功日志
    private void addLog() {
        logService.addLog(initAppLogInfo());
    }

    private AppLogInfo initAppLogInfo() {
        LogInAppInfo logInfo = new LogInAppInfo();
        // User, org, account, tenant and IP are all read from the current RequestContext at save
        // time.
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setBizAppID("botp");
        logInfo.setBizObjID("botp_extclose_new_pop");
        logInfo.setOpTime(new Date());
        // Client type and name are set only when the request's client value matches a
        // LoginClientEnum; otherwise they stay unset.
        LoginClientEnum loginClient = LoginClientEnum.getLoginClientByValue(RequestContext.get().getClient());
        if (loginClient != null) {
            logInfo.setClientType(loginClient.getDesc());
            logInfo.setClientName(loginClient.getDesc());
        }
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(
                ResManager.loadKDString("保存", "CarryParamEdit_4", "bos-botp-formplugin",
                        new Object[0]));
        logInfo.setOpDescription(
                ResManager.loadKDString("出厂管控设置保存成功", "CarryParamEdit_5", "bos-botp-formplugin",
                        new Object[0]));
        logInfo.setAccountId(RequestContext.get().getAccountId());
        logInfo.setTenantId(RequestContext.get().getTenantId());
        logInfo.setLanguage(Lang.get().name());
        return logInfo;
    }

    private void createBaseTapPage(List<ExtControlElement> elements) {
        // Stored flags from all elements are merged into one map keyed by field number, so the
        // same key gets the same flag in every tab.
        Map<String, Boolean> map = getValueFromElement(elements);
        for (Map.Entry<String, String> entry : tabMap.entrySet()) {
            DynamicObjectCollection rows = this.getModel().getEntryEntity(tabMap.get(entry.getKey()));
            // Each grid is cleared before it is refilled, so reloading never appends rows to
            // existing ones.
            rows.clear();
            ViewExtControlModel model = extControlModelByTabKey.get(entry.getKey());
            ExtControlParam extControlParam = model.buildParamExtclose4MultiSelectRow(this.getView().getFormShowParameter());

            if (extControlParam.getParams().size() > 0) {
                // Rows are created in one batch first, so setValue with row index i targets an
                // existing row; this is skipped when the model returns no params.
                this.getModel().batchCreateNewEntryRow(tabMap.get(entry.getKey()), extControlParam.getParams().size());
            }

            String[] tap = tabMap.get(entry.getKey()).split("_");

            for (int i = 0; i < extControlParam.getParams().size(); i++) {
                this.getModel().setValue(tap[1] + "_field_number", extControlParam.getParams().get(i).getKey(), i);
                this.getModel().setValue(tap[1] + "_field_name", extControlParam.getParams().get(i).getDesc(), i);
                this.getModel().setValue(tap[1] + "_field_must", getMustInputValue(extControlParam.getParams().get(i).getKey(), map), i);
                //特殊处理，源与目标不可以编辑
                if ("fsourceentrykey".equals(extControlParam.getParams().get(i).getKey()) || "ftargetentrykey".equals(extControlParam.getParams().get(i).getKey())) {
                    this.getView().setEnable(false, i, "link_field_must");
                }
            }
        }


    }

    private void buildFields(MainEntityType targetMainType) {
        BillTreeBuildParameter billTreeBuildParameter = new BillTreeBuildParameter(targetMainType);
        List<IDataEntityProperty> allFields = new ArrayList<>(16);
        // Walks the fields of every entity of the target bill and keeps an IFieldHandle only when
        // it is convertible, supported as a conversion field and not excluded by
        // isFormDisVisitField.
        for (EntityType entityType : targetMainType.getAllEntities().values()) {
            for (IDataEntityProperty property : entityType.getFields().values()) {
                if (property instanceof IFieldHandle) {
                    IFieldHandle fieldHandle = (IFieldHandle) property;
                    //不可转换的字段不显示
                    if (!fieldHandle.isConvertTote()) {
                        continue;
                    }
                    if (!EntityParseHelper.isSupportConvField(targetMainType, property)) {
                        continue;
                    }
                    if (billTreeBuildParameter.isFormDisVisitField(property)) {
                        continue;
                    }
                    allFields.add(property);
                }
            }
        }
        // The kept fields are sorted by the target type's field sequence, and each one becomes a
        // Param of its property name and full caption.
        allFields.sort(new FieldSeqComparator(targetMainType));
        ExtControlParam extControlParam = new ExtControlParam();
        for (IDataEntityProperty property : allFields) {
            DynamicProperty field = (DynamicProperty) property;
            String targetFieldKey = field.getName();
            String targetFieldName = EntityParseHelper.buildPropFullCaption(property);
            extControlParam.addParam(new ExtControlParam.Param(targetFieldKey, targetFieldName));
        }
        // The list is stored as JSON on the form show parameter, not on the data model.
        this.getView().getFormShowParameter().setCustomParam("formparameter_customparam_mustinput_fieldmapping", SerializationUtils.toJsonString(extControlParam));
    }

    /**
     * Example: "fsourceentrykey" gives true whatever is stored; a key stored as false gives false;
     * a key that is not in the map gives false.
     */
    private Boolean getMustInputValue(String fieldNumber, Map<String, Boolean> map) {
        if (fieldNumber.equals("fsourceentrykey") || fieldNumber.equals("ftargetentrykey")) {
            return true;
        }
        if (map.containsKey(fieldNumber)) {
            return map.get(fieldNumber);
        }
        return false;
    }

    /**
     * When two elements contain the same key, the one put last wins.
     */
    private Map<String, Boolean> getValueFromElement(List<ExtControlElement> elements) {
        Map<String, Boolean> map = new HashMap<>(16);
        for (ExtControlElement element : elements) {
            for (ExtControlParam.Param param : element.getExtControlParam().getParams()) {
                map.put(param.getKey(), param.isEnable());
            }
        }
        return map;
    }

    /**
     * Builds one element per tab, typed from typeMap, and skips unchecked rows. Example: if base
     * has row A checked and row B unchecked, the base element holds only Param(A, true). A tab
     * with nothing checked still adds an element with no params.
     */
    private String generateElements() {
        List<ExtControlElement> elements = new ArrayList<>(10);
        for (Map.Entry<String, String> entry : tabMap.entrySet()) {
            ExtControlElement extControlElement = ExtControlElement.createNewInstanceByMultiSelect(typeMap.get(entry.getKey()));
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(tabMap.get(entry.getKey()));
            String[] tap = tabMap.get(entry.getKey()).split("_");
            for (DynamicObject dynamicObject : entryEntity) {
                Boolean ischeckForEdit = (Boolean) dynamicObject.get(tap[1] + "_field_must");
                if (!ischeckForEdit) {
                    continue;
                }
                extControlElement.getExtControlParam().addParam(new ExtControlParam.Param((String) dynamicObject.get(tap[1] + "_field_number"), ischeckForEdit));
            }
            elements.add(extControlElement);
        }
        return SerializationUtils.toJsonString(elements);
    }
}

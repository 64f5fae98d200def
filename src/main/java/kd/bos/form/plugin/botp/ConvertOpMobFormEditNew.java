/*
 * Drives a two-step mobile flow for picking the source of a bill conversion. First the user picks
 * a source bill and a conversion rule from two combo boxes, both built from the ConvertOpParameter
 * passed in the "opparam" custom parameter. Clicking "nextstep1" then asks
 * ConvertServiceHelper.beforeDraw for a filter and opens a multi-select mobile lookup list inside
 * the "flexpanelap2" panel. The chosen bill and rule live in the page cache under "sourceBill" and
 * "ruleId", and the updated parameter is written to the parent view's page cache under the
 * caller's callBackActionId. When "hideDrawForm" is TRUE the picking step is skipped and the list
 * opens at bind time; when LastBillRuleService is enabled, the user's last bill and rule are
 * recorded and used to preselect the combos.
 */
package kd.bos.form.plugin.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.botp.LastBillRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.SelectedDisplayField;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.LastBillRuleRecord;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Steps;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class ConvertOpMobFormEditNew extends AbstractFormPlugin implements PullRefreshListener {
    private static Log log = LogFactory.getLog(ConvertOpMobFormEdit.class);
    private static final String SOURCE_BILL = "sourceBill";
    private static final String RULE_ID = "ruleId";
    private static final String MOB_FORM_SHOW_PARAMETER = "mobFormShowParameter";
    private static final String STEPSAP = "stepsap";
    private static final String FILTER_PARAMETER = "listFilterParameter";
    private static final String CANCEL = "cancel";
    private static final String NEXTSTEP_1 = "nextstep1";
    private static final String MTOOLBARAP = "mtoolbarap";
    private static final String DRAW_MTOOLBARAP = "drawmtoolbarap";
    private static final String FLEXPANELAP2 = "flexpanelap2";
    private static final String ENTRYENTITY = "entryentity";
    private static final String COMBOFIELD = "combofield";
    private static final String COMBOFIELD1 = "combofield1";
    private static final String CUSTPARAM_OPPARAM = "opparam";
    private static final String HIDEDRAWFORM = "hideDrawForm";
    /**
     * Filled on the first call to getConvertOpParamter; every direct read of this field below
     * comes after such a call in the same method, so it sees the loaded or default value.
     */
    private ConvertOpParameter opParameter;
    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
    /**
     * Remembers, per user, the last source bill and rule, keyed by the target entity number and a
     * mode string of "push" or "draw"; every use below first checks isEnabled.
     */
    private LastBillRuleService lastBillRuleService = new LastBillRuleService();

    public ConvertOpMobFormEditNew() {
    }

    /**
     * Only "nextstep1" is acted on here. Both combos must be non-blank, otherwise a localized
     * error is shown and nothing changes; on success the list step starts and the choice is handed
     * back to the parent.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control)evt.getSource();
        if ("nextstep1".equalsIgnoreCase(srcCtrl.getKey())) {
            String entityNumber = (String)this.getModel().getValue("combofield");
            if (StringUtils.isBlank(entityNumber)) {
                log.info("please select sourcebill...");
                this.getView().showErrorNotification(ResManager.loadKDString("请选择源单据。", "ConvertOpMobFormEditNew_0", "bos-botp-formplugin", new Object[0]));
                return;
            }

            String ruleNumber = (String)this.getModel().getValue("combofield1");
            if (StringUtils.isBlank(ruleNumber)) {
                log.info("please select ruleId...");
                this.getView().showErrorNotification(ResManager.loadKDString("请选择转换规则。", "ConvertOpMobFormEditNew_1", "bos-botp-formplugin", new Object[0]));
                return;
            }

            // Moves the steps control to index 1 (the list step) before the list opens; index 0 is
            // the picking step set in beforeBindData.
            this.setStep(1);
            this.opParameter = this.getConvertOpParamter();
            // With both keys non-blank, a later beforeBindData on this page returns early and does
            // not reset the view back to step 0.
            this.getPageCache().put("sourceBill", entityNumber);
            this.getPageCache().put("ruleId", ruleNumber);
            String sourceBill = this.getPageCache().get("sourceBill");
            // doBeforeDraw already shows the service's own message when it fails, so a failure
            // here shows that message plus this generic one, and the form stays on step 1 without
            // a list.
            ListShowParameter listShowParameter = this.doBeforeDraw(sourceBill, ruleNumber, this.opParameter);
            if (null == listShowParameter) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取移动列表显示参数失败。", "ConvertOpMobFormEditNew_2", "bos-botp-formplugin", new Object[0]));
                return;
            }

            this.initMobileList(listShowParameter);
            // The picked bill and rule become the parameter's defaults before it is serialized for
            // the parent. These are the same Def values that beforeBindData reads when the draw
            // form is hidden.
            this.opParameter.setDefSourceBill(sourceBill);
            this.opParameter.setDefRuleId(ruleNumber);
            String callBackActionId = (String)this.getView().getFormShowParameter().getCustomParam("callBackActionId");
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            // The parent page cache is the hand-off point: the key is whatever callBackActionId
            // the caller passed in, and the value is the JSON of the updated parameter.
            pageCache.put(callBackActionId, SerializationUtils.toJsonString(this.opParameter));
            // The panel is shown and the view refreshed before the picking controls are hidden;
            // the model cache is then updated so the combo values persist.
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
            this.getView().updateView();
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity", "cancel", "nextstep1", "drawmtoolbarap"});
            this.getModel().updateCache();
            // Mode is "push" only when the op type is Push; any other op type is stored as "draw",
            // matching the lookups in the other methods.
            if (this.lastBillRuleService.isEnabled()) {
                LastBillRuleRecord lastBillRuleRecord = this.lastBillRuleService.getLastBillRuleRecord(RequestContext.get().getCurrUserId(), this.opParameter.getEntityNumber(), this.opParameter.getOpType() == ConvertOpType.Push ? "push" : "draw");
                lastBillRuleRecord.setBill(entityNumber);
                lastBillRuleRecord.setRule(ruleNumber);
                this.lastBillRuleService.addRecord(lastBillRuleRecord);
            }
        }

    }

    /**
     * Fills the source-bill combo with one item per ConvertBill, in list order, captioned in the
     * current language, then chooses which bill's rules to preload. An explicit srcDefSourceBill
     * wins. Otherwise, if remembering is enabled, the recorded bill is used, and a blank recorded
     * bill becomes null.
     */
    public void afterCreateNewData(EventObject e) {
        ConvertOpParameter convertOpParamter = this.getConvertOpParamter();
        List<ConvertBill> convertBills = convertOpParamter.getBills();
        List<ComboItem> items = new ArrayList();
        Iterator billIterator = convertBills.iterator();

        while(billIterator.hasNext()) {
            ConvertBill convertBill = (ConvertBill)billIterator.next();
            String entityNumber = convertBill.getEntityNumber();
            String entityName = convertBill.getEntityName();
            this.addComboItem(items, entityNumber, new LocaleString(Lang.get().toString(), entityName));
        }

        ComboEdit comboField = (ComboEdit)this.getView().getControl("combofield");
        comboField.setComboItems(items);
        String defSourceBill = this.getConvertOpParamter().getSrcDefSourceBill();
        if (StringUtils.isNotBlank(defSourceBill)) {
            // Only the rule combo is loaded here; the source combo's value for this case is set in
            // beforeBindData.
            this.setConvertOpRule(defSourceBill);
        } else if (this.lastBillRuleService.isEnabled()) {
            LastBillRuleRecord record = this.lastBillRuleService.getLastBillRuleRecord(RequestContext.get().getCurrUserId(), this.opParameter.getEntityNumber(), this.opParameter.getOpType() == ConvertOpType.Push ? "push" : "draw");
            defSourceBill = StringUtils.isNotBlank(record.getBill()) ? record.getBill() : null;
            this.setConvertOpRule(defSourceBill);
            this.getModel().setValue("combofield", defSourceBill);
        }

    }

    /**
     * Hides the mobile toolbar in every case, then takes one of two paths. With hideDrawForm TRUE
     * it jumps straight to the list using the parameter's Def values. Otherwise it shows the
     * picking step, unless the page cache shows that click already ran.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"mtoolbarap"});
        if (this.isHideDrawForm()) {
            String defSourceBill = this.getConvertOpParamter().getDefSourceBill();
            String defRuleId = this.getConvertOpParamter().getDefRuleId();
            this.getPageCache().put("sourceBill", defSourceBill);
            this.getPageCache().put("ruleId", defRuleId);
            // The steps bar is hidden too, since the user never sees the picking step in this
            // mode.
            this.getView().setVisible(Boolean.FALSE, new String[]{"stepsap", "entryentity", "nextstep1", "drawmtoolbarap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
            ListShowParameter listShowParameter = this.doBeforeDraw(defSourceBill, defRuleId, this.opParameter);
            if (null == listShowParameter) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取移动列表显示参数失败。", "ConvertOpMobFormEditNew_2", "bos-botp-formplugin", new Object[0]));
                return;
            }

            this.initMobileList(listShowParameter);
        } else {
            String sourceBill = this.getPageCache().get("sourceBill");
            String ruleId = this.getPageCache().get("ruleId");
            // Both keys are set only by click or the hidden-form path, so their presence means the
            // list is already showing; returning here also skips the combo preselection below.
            if (StringUtils.isNotBlank(sourceBill) && StringUtils.isNotBlank(ruleId)) {
                return;
            }

            this.setStep(0);
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"cancel", "nextstep1"});
        }

        // Preselects the source combo from srcDefSourceBill. The rule defaults to srcDefRuleId,
        // but when getDefRuleIdPara is blank and remembering is enabled, the recorded rule
        // replaces it if it is non-blank and the recorded bill matches srcDefSourceBill ignoring
        // case. Example: srcDefSourceBill "A", record bill "a" with rule "R2" gives "R2"; record
        // bill "B" keeps srcDefRuleId.
        if (StringUtils.isNotBlank(this.getConvertOpParamter().getSrcDefSourceBill())) {
            this.getModel().setValue("combofield", this.getConvertOpParamter().getSrcDefSourceBill());
            String defRuleId = this.getConvertOpParamter().getSrcDefRuleId();
            if (StringUtils.isBlank(this.getConvertOpParamter().getDefRuleIdPara()) && this.lastBillRuleService.isEnabled()) {
                LastBillRuleRecord record = this.lastBillRuleService.getLastBillRuleRecord(RequestContext.get().getCurrUserId(), this.opParameter.getEntityNumber(), this.opParameter.getOpType() == ConvertOpType.Push ? "push" : "draw");
                defRuleId = StringUtils.isNotBlank(record.getRule()) && StringUtils.equalsIgnoreCase(this.getConvertOpParamter().getSrcDefSourceBill(), record.getBill()) ? record.getRule() : defRuleId;
            }

            this.getModel().setValue("combofield1", defRuleId);
        }

    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two keys raise click events, so click never sees other controls; "cancel" is
        // registered but gets no handling in click.
        this.addClickListeners(new String[]{"nextstep1", "cancel"});
    }

    /**
     * Pull-to-refresh is accepted but does nothing.
     */
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Each change of the source combo rebuilds the rule combo; a blank source shows an error
        // and clears the rule value instead.
        if (StringUtils.equalsIgnoreCase("combofield", name)) {
            String entityNumberSel = (String)this.getModel().getValue("combofield");
            if (StringUtils.isBlank(entityNumberSel)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择源单据。", "ConvertOpMobFormEditNew_0", "bos-botp-formplugin", new Object[0]));
                this.getModel().setValue("combofield1", "");
                return;
            }

            this.setConvertOpRule(entityNumberSel);
        }

    }

    /**
     * Builds the rule combo for the given source bill. Only the first ConvertBill whose entity
     * number matches ignoring case is used. The default rule comes from addRuleItem and is
     * non-empty only when this bill is srcDefSourceBill. A remembered rule then overrides it when
     * the recorded bill matches this source.
     */
    private void setConvertOpRule(String sourceEntityNumberSel) {
        String defRuleId = "";
        // Example: srcDefSourceBill "PO" and selection "po" gives true, so srcDefRuleId may become
        // the default; selection "SO" gives false and the default stays "".
        Boolean isDefTargetBill = StringUtils.equalsIgnoreCase(sourceEntityNumberSel, this.getConvertOpParamter().getSrcDefSourceBill());
        ConvertOpParameter convertOpParamter = this.getConvertOpParamter();
        List<ConvertBill> convertBills = convertOpParamter.getBills();
        List<ComboItem> ruleItems = new ArrayList();
        Iterator billIterator = convertBills.iterator();

        while(billIterator.hasNext()) {
            ConvertBill convertBill = (ConvertBill)billIterator.next();
            String entityNumber = convertBill.getEntityNumber();
            if (StringUtils.equalsIgnoreCase(sourceEntityNumberSel, entityNumber)) {
                defRuleId = this.addRuleItem(convertBill, ruleItems, isDefTargetBill);
                break;
            }
        }

        ComboEdit comboField = (ComboEdit)this.getView().getControl("combofield1");
        comboField.setComboItems(ruleItems);
        // Reached when no bill matched or the matching bill has no visible rules; the rule value
        // is cleared so it cannot point at a rule from a previous source.
        if (ruleItems.size() == 0) {
            this.getModel().setValue("combofield1", "");
        } else {
            if (this.lastBillRuleService.isEnabled()) {
                LastBillRuleRecord record = this.lastBillRuleService.getLastBillRuleRecord(RequestContext.get().getCurrUserId(), this.opParameter.getEntityNumber(), this.opParameter.getOpType() == ConvertOpType.Push ? "push" : "draw");
                // The override needs a non-blank recorded rule and a recorded bill equal to the
                // current source ignoring case; otherwise the default from addRuleItem is kept,
                // which may be "".
                defRuleId = StringUtils.isNotBlank(record.getRule()) && StringUtils.equalsIgnoreCase(sourceEntityNumberSel, record.getBill()) ? record.getRule() : defRuleId;
            }

            this.getModel().setValue("combofield1", defRuleId);
        }

    }

    /**
     * Appends one combo item per visible rule, in order, and returns the rule to preselect.
     * Invisible rules are skipped entirely, so they can neither be listed nor chosen as default. A
     * null or empty rule list returns "". If several rules match srcDefRuleId, the last one wins.
     */
    private String addRuleItem(ConvertBill convertBill, List<ComboItem> items, Boolean isDefTargetBill) {
        String defRuleId = "";
        List<ConvertOpRule> rules = convertBill.getRules();
        if (rules != null && rules.size() > 0) {
            Iterator ruleIterator = rules.iterator();

            while(ruleIterator.hasNext()) {
                ConvertOpRule rule = (ConvertOpRule)ruleIterator.next();
                if (!rule.isVisibled()) {
                    continue;
                }

                String ruleId = rule.getRuleId();
                String ruleName = rule.getRuleName();
                this.addComboItem(items, ruleId, new LocaleString(Lang.get().toString(), ruleName));
                if (isDefTargetBill && StringUtils.equalsIgnoreCase(rule.getRuleId(), this.getConvertOpParamter().getSrcDefRuleId())) {
                    defRuleId = ruleId;
                }
            }

            return defRuleId;
        } else {
            return defRuleId;
        }
    }

    /**
     * The caption is a LocaleString keyed by the current language code, so only that language's
     * text is set.
     */
    private void addComboItem(List<ComboItem> items, String value, LocaleString caption) {
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(value);
        comboItem.setCaption(caption);
        items.add(comboItem);
    }

    /**
     * Lazily loads the parameter from the "opparam" JSON. A blank value yields a fresh parameter
     * with op type Push, so later lookups use mode "push". Later calls return the cached instance,
     * including any changes made by click.
     */
    private ConvertOpParameter getConvertOpParamter() {
        if (this.opParameter == null) {
            String opParamJson = (String)this.getView().getFormShowParameter().getCustomParam("opparam");
            if (StringUtils.isNotBlank(opParamJson)) {
                this.opParameter = SerializationUtils.fromJsonString(opParamJson, ConvertOpParameter.class);
            } else {
                this.opParameter = new ConvertOpParameter();
                this.opParameter.setOpType(ConvertOpType.Push);
            }
        }

        return this.opParameter;
    }

    private boolean isHideDrawForm() {
        // Boolean.TRUE.equals means only a real Boolean TRUE counts; a missing value or a String
        // "true" leaves the form on the normal picking path.
        return Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("hideDrawForm"));
    }

    /**
     * Fires when the list opened by initMobileList closes, because its callback names this class.
     * The list's return data is passed straight to the parent, then this form closes too.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().returnDataToParent(e.getReturnData());
        this.getView().close();
    }

    /**
     * The step index is 0 for picking and 1 for the list; the status is always "process".
     */
    private void setStep(int step) {
        Steps steps = (Steps)this.getControl("stepsap");
        Map<String, Object> currentStepMap = new HashMap();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", "process");
        steps.setCurrentStep(currentStepMap);
    }

    /**
     * Asks the conversion service to prepare a draw from sourceEntityNumber to the target bill
     * with the given rule. The duplicate flags and the parameter's custom params are copied into
     * the request. On failure it shows the service message and returns null. On success it builds
     * a list parameter with the returned filter and org isolation, and caches a serialized copy
     * under "mobFormShowParameter".
     */
    private ListShowParameter doBeforeDraw(String sourceEntityNumber, String ruleId, ConvertOpParameter opParameter) {
        BeforeDrawArgs args = new BeforeDrawArgs();
        args.setSourceEntityNumber(sourceEntityNumber);
        args.setTargetEntityNumber(opParameter.getEntityNumber());
        args.setTargetPageId(opParameter.getTargetBillPageId());
        args.setRuleId(ruleId);
        // The duplicate flags are read as Boolean custom params of this form; any other type
        // stored there would fail the cast.
        args.setDuplicateRemove((Boolean)this.getView().getFormShowParameter().getCustomParam("duplicateremove"));
        args.setDuplicateEntryRemove((Boolean)this.getView().getFormShowParameter().getCustomParam("duplicateentryremove"));
        args.getCustomParams().putAll(opParameter.getCustomParams());
        ConvertOperationResult opResult = ConvertServiceHelper.beforeDraw(args);
        BeforeDrawOpResult result = (BeforeDrawOpResult)opResult;
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(result.getMessage());
            return null;
        } else {
            String filter = result.getDrawFilter();
            // A non-blank draw source layout replaces the source entity as the list form id.
            String sourceFormId = StringUtils.isNotBlank(result.getDrawSourceLayout()) ? result.getDrawSourceLayout() : sourceEntityNumber;
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(sourceFormId, true);
            if (null == showParameter) {
                return null;
            } else {
                showParameter.getCustomParams().put("isIgnoreLicense", true);
                showParameter.getListFilterParameter().setQFilter(filter);
                if (result.getDrawSelectedEntity().size() > 0) {
                    // Only the last selected entity is applied: ["e1","e2"] gives "e2". When one
                    // is set, row merging is also turned off.
                    String selectEntity = result.getDrawSelectedEntity().get(result.getDrawSelectedEntity().size() - 1);
                    showParameter.getListFilterParameter().setSelectEntity(selectEntity);
                    showParameter.getCustomParams().put("ismergerows", false);
                }

                // With a source main org the list is isolated to that org; otherwise isolation is
                // turned off explicitly.
                if (result.getSrcMainOrgId() != null) {
                    showParameter.setIsolationOrg(true);
                    showParameter.setUseOrgId(result.getSrcMainOrgId());
                } else {
                    showParameter.setIsolationOrg(false);
                }

                // The map holds the DcJsonSerializer string of the list parameter under
                // "listFilterParameter", and the whole map is then JSON-encoded into the page
                // cache.
                HashMap<String, Object> paramMap = new HashMap();
                paramMap.put("listFilterParameter", this.serializeListShowParameter(showParameter));
                this.getPageCache().put("mobFormShowParameter", SerializationUtils.toJsonString(paramMap));
                return showParameter;
            }
        }
    }

    /**
     * Turns the prepared list parameter into a mobile lookup list opened inside "flexpanelap2",
     * which the callers make visible. The list uses the "bos_moblisttabf7" form, the caption of
     * the bill's mobile list config, multi-select with input required, and the "primaryField"
     * custom param of this form as its display field. Its close callback names this class with a
     * freshly generated id, which routes the result to closedCallBack.
     */
    private void initMobileList(ListShowParameter parameter) {
        // The cast needs this form to have been opened with a MobileFormShowParameter.
        MobileFormShowParameter showParameter = (MobileFormShowParameter)this.getView().getFormShowParameter();
        MobileListShowParameter mobileListShowParameter = new MobileListShowParameter();
        mobileListShowParameter.setBillFormId(parameter.getBillFormId());
        mobileListShowParameter.setListFilterParameter(parameter.getListFilterParameter());
        mobileListShowParameter.setFormId("bos_moblisttabf7");
        FormConfig formConfig = FormMetadataCache.getMobListFormConfig(parameter.getBillFormId());
        mobileListShowParameter.setCaption(formConfig.getCaption().toString());
        mobileListShowParameter.setLookUp(true);
        mobileListShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        mobileListShowParameter.getOpenStyle().setTargetKey("flexpanelap2");
        mobileListShowParameter.setListFilterParameter(parameter.getListFilterParameter());
        mobileListShowParameter.setMultiSelect(true);
        mobileListShowParameter.setMustInput(true);
        mobileListShowParameter.setCustomParam("isIgnoreLicense", true);
        mobileListShowParameter.setCustomParam("ismergerows", false);
        mobileListShowParameter.setCustomParam("bos_call_source_type", "botp_draw");
        SelectedDisplayField selectedDisplayField = new SelectedDisplayField();
        selectedDisplayField.setMainField((String)showParameter.getCustomParam("primaryField"));
        mobileListShowParameter.setSelectedDisplayField(selectedDisplayField);
        mobileListShowParameter.setListFilterParameter(parameter.getListFilterParameter());
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), DBServiceHelper.genStringId());
        mobileListShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(mobileListShowParameter);
    }

    /**
     * Reverses serializeListShowParameter; it registers the same four entity types so that a
     * string cached by doBeforeDraw can be read back as a ListShowParameter.
     */
    private ListShowParameter getListFilterParameter(String serializeString) {
        List<IDataEntityType> dataEntityTypes = new ArrayList(10);
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return (ListShowParameter)dcJsonSerializer.deserializeFromString(serializeString, (IDataEntityType)null);
    }

    /**
     * DcJsonSerializer is given these four types so it can write the list parameter along with
     * nested selected-row objects; the same list is registered in getListFilterParameter.
     */
    private String serializeListShowParameter(ListShowParameter listShowParameter) {
        List<IDataEntityType> dataEntityTypes = new ArrayList();
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return dcJsonSerializer.serializeToString(listShowParameter, (IDataEntityType)null);
    }
}

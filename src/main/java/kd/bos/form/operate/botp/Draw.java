/*
 * Runs the draw operation, in which a target bill pulls data from chosen source bills through
 * conversion rules. initialize reads the operation's settings. beforeInvokeOperation checks the
 * view and builds a ConvertOpParameter from the rules that are enabled and pass the bill-type
 * filter. invokeOperation then either opens the rule-selection form or calls doBeforeDraw.
 * doBeforeDraw settles the source bill and rule, asks the conversion service for a list filter,
 * stores the serialized parameter in the page cache under a generated action id, and opens the
 * source list. closedCallBack reads that entry back and calls doDraw, which converts the chosen
 * rows, pushes the result into the bill model and merges attachments.
 */
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.BillTypeMapParser;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.PushAndDrawUtil;
import kd.bos.entity.botp.helper.AttachmentPanelConvertHelper;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.OpInfo;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.botp.ReleaseConvertDataMutexUtil;

/**
 * Also serves as the close callback for the source list. closedCallBack rebuilds opParameter from
 * the page-cache entry keyed by the callback's action id, so it does not depend on the value
 * this.opParameter held before the list was shown.
 */
public class Draw extends DefaultDynamicFormOperate implements ICloseCallBack {
    private static final Log log = LogFactory.getLog(Draw.class);
    public static final String AllRule = "@all";
    /**
     * Set by beforeInvokeOperation and read by invokeOperation, doBeforeDraw and the mobile form
     * builder. closedCallBack replaces it with the copy deserialized from the page cache.
     */
    private ConvertOpParameter opParameter;
    /**
     * Both duplicate flags are only passed along: to the rule-selection form, to BeforeDrawArgs
     * and to the mobile draw forms. Nothing in this class acts on them directly.
     */
    private boolean duplicateRemove;
    private boolean duplicateEntryRemove;
    /**
     * When true, invokeOperation skips the rule-selection form and calls doBeforeDraw.
     * filterBillType also ignores the draw-visibility switch in this mode.
     */
    private boolean hideDrawForm = false;//隐藏式选单
    private String defSourceBill = "";//指定源单单据标识
    private String defRuleId = "";//指定规则Id
    private String defRuleIdPara = "";//第一次配置的指定规则Id
    /**
     * A non-empty list marks an overwriting draw. beforeInvokeOperation allows it only on a bill
     * not loaded from the database, and doDraw passes the keys on through DrawArgs.
     */
    private List<String> clearEntrys = new ArrayList<>(0);
    private static final String BOS_FORM_BUSINESS = "bos-botp-business";
    /**
     * Used only in buildMobileF7ListParameter, to read the public parameter that picks which
     * mobile draw form opens.
     */
    private static SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
    private static final String BOTP_MOBILEDRAW_SIMPLIFY_PARAM = "botp_mobiledraw_new_param";
    private static final String BOTP_MOBILE_DRAW = "botp_mobile_draw";
    private static final Log LOG = LogFactory.getLog(Draw.class);
    public boolean isHideDrawForm() {
        return this.hideDrawForm;
    }

    public void setHideDrawForm(boolean hideDrawForm) {
        this.hideDrawForm = hideDrawForm;
    }

    public boolean isDuplicateRemove() {
        return this.duplicateRemove;
    }

    public void setDuplicateRemove(boolean duplicateRemove) {
        this.duplicateRemove = duplicateRemove;
    }

    public boolean isDuplicateEntryRemove() {
        return this.duplicateEntryRemove;
    }

    public void setDuplicateEntryRemove(boolean duplicateEntryRemove) {
        this.duplicateEntryRemove = duplicateEntryRemove;
    }

    public String getDefSourceBill() {
        return this.defSourceBill;
    }

    public void setDefSourceBill(String defSourceBill) {
        this.defSourceBill = defSourceBill;
    }

    public String getDefRuleId() {
        return this.defRuleId;
    }

    public void setDefRuleId(String defRuleId) {
        this.defRuleId = defRuleId;
    }

    public List<String> getClearEntrys() {

        return this.clearEntrys;
    }

    public void setClearEntrys(List<String> clearEntrys) {
        this.clearEntrys = clearEntrys;
    }

    /**
     * Each field changes only when its key is present, and nothing changes when the "parameter"
     * map is absent. Source bill and rule id are read after hidedrawform, so a blank value for
     * either can switch hidden drawing back off.
     */
    public void initialize(Map<String, Object> opParameter) {
        super.initialize(opParameter);
        Map<String, Object> parameters = (Map) opParameter.get("parameter");
        if (parameters != null) {
            if (parameters.containsKey("hidedrawform")) {
                this.hideDrawForm = ((Boolean) parameters.get("hidedrawform")).booleanValue();
            }
            /* 移除已存在数据 */
            if (parameters.containsKey("duplicateremove"))
                this.duplicateRemove = ((Boolean) parameters.get("duplicateremove")).booleanValue();
            /* 移除已存在数据行 */
            if (parameters.containsKey("duplicateentryremove"))
                this.duplicateEntryRemove = ((Boolean) parameters.get("duplicateentryremove")).booleanValue();

            if (parameters.containsKey("sourcebill")) {
                this.defSourceBill = ((String) parameters.get("sourcebill"));
                // For example, hidedrawform=true with sourcebill="" ends with hideDrawForm false,
                // so the user gets a selection form instead of a failed hidden draw.
                if (StringUtils.isBlank(this.defSourceBill)) {
                    this.hideDrawForm = false;
                }
            }
            if (parameters.containsKey("ruleid")) {
                this.defRuleId = ((String) parameters.get("ruleid"));
                this.defRuleIdPara = ((String) parameters.get("ruleid"));
                if (StringUtils.equalsIgnoreCase(this.defRuleId, AllRule)) {
                    this.defRuleId = "";
                }
                if (StringUtils.isBlank(this.defRuleId)) {
                    this.hideDrawForm = false;
                }
            }
            // Comma-separated entry keys are appended to clearEntrys. For example,
            // "entryA,,entryB" adds entryA and entryB, because blank pieces are skipped; pieces
            // are not trimmed.
            String entrykeys = ((String) parameters.get("clearentrys"));
            if (StringUtils.isNotBlank(entrykeys)) {
                String[] keys = entrykeys.split(",");
                for (String key : keys) {
                    if (StringUtils.isNotBlank(key)) {
                        this.clearEntrys.add(key);
                    }
                }
            }
        }
    }

    /**
     * Each failed check shows a tip and returns false, which stops the operation. On success,
     * opParameter is left built for invokeOperation.
     */
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        // Every later cast to IBillView in this method relies on this check.
        if (!(getView() instanceof IBillView)) {
            getView().showTipNotification(ResManager.loadKDString("只允许在单据维护界面上执行选单。", "Draw_3", "bos-botp-business", new Object[0]));
            return false;
        }
        // getFromDatabase is true for a bill that was loaded from storage, which is treated as
        // already saved; overwriting draws are refused for it.
        IBillView billView = (IBillView) getView();
        DynamicObject billObj = billView.getModel().getDataEntity();
        /* 覆盖式选单只允许在未保存的单据上执行 */
        if ((!this.clearEntrys.isEmpty()) && (billObj.getDataEntityState().getFromDatabase())) {
            ((IBillView) getView())
                    .showTipNotification(ResManager.loadKDString("单据已经保存，不允许进行覆盖式选单。", "Draw_4", "bos-botp-business", new Object[0]));
            return false;
        }

        // Must run before the hidden-mode checks below, because they read the bills that
        // buildParameter collects.
        this.opParameter = buildParameter();
        if (this.hideDrawForm) {
            // In hidden mode buildParameter adds a source bill only when a normal rule with
            // exactly defRuleId exists. An empty bill list here therefore means that rule is no
            // longer enabled.
            if ((StringUtils.isBlank(this.opParameter.getDefSourceBill())) || (StringUtils.isBlank(this.opParameter.getDefRuleId()))) {
                ((IBillView) getView())
                        .showTipNotification(ResManager.loadKDString("请先在选单操作上配置好源单、转换规则。", "Draw_5", "bos-botp-business", new Object[0]));
                return false;
            }
            if (this.opParameter.getBills().isEmpty()) {
                ((IBillView) getView())
                        .showTipNotification(ResManager.loadKDString("选单操作上指定的规则已经禁用，请修改选单操作，重新指定规则。", "Draw_6", "bos-botp-business",
                                new Object[0]));
                return false;
            }
        }
        // In normal mode an empty list means no source bill had even one rule that survived
        // filterBillType.
        if (this.opParameter.getBills().isEmpty()) {
            ((IBillView) getView())
                    .showTipNotification(ResManager.loadKDString("没有找到正常启用的转换路线。", "Draw_0", "bos-botp-business", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Returns null on both paths; the actual conversion happens later, in closedCallBack. A
     * desktop, non-hidden draw opens the modal botp_convertop form with the serialized parameter
     * and op info. A hidden or mobile draw goes straight to doBeforeDraw and skips rule choice.
     */
    protected OperationResult invokeOperation() {
        if ((!this.hideDrawForm) && (!(getView() instanceof MobileBillView))) {
            String opParameterJson = SerializationUtils.toJsonString(this.opParameter);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("botp_convertop");
            showParameter.getCustomParams().put("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
            showParameter.getCustomParams().put("opinfo", SerializationUtils.toJsonString(getOpInfo()));
            showParameter.getCustomParams().put("opparam", opParameterJson);
            showParameter.getCustomParams().put("duplicateremove", Boolean.valueOf(this.duplicateRemove));
            showParameter.getCustomParams().put("duplicateentryremove", Boolean.valueOf(this.duplicateEntryRemove));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("选单", "Draw_2", "bos-botp-business", new Object[0]));
            getView().showForm(showParameter);
            return null;
        }

        doBeforeDraw(this.opParameter);

        return null;
    }

    /**
     * Packs the operation key, name and type. The result is sent with the selection form, stored
     * in opParameter and set on BeforeDrawArgs, so the conversion service knows which operation
     * started it.
     */
    private OpInfo getOpInfo() {
        OpInfo opInfo = new OpInfo();
        opInfo.setOpKey(getOperateKey());
        opInfo.setOpName(getOperateName());
        opInfo.setOpType(getType());
        return opInfo;
    }

    /**
     * Rebinds this operation to the returned view before anything else, so later getView() calls
     * reach that view. Null return data, or any type other than ListSelectedRowCollection, ends
     * the callback without drawing.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getView() == null) {
            return;
        }
        setView(e.getView());
        if (e.getReturnData() == null) {
            return;
        }
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }

        // The action id is the key doBeforeDraw used when it cached the serialized parameter. A
        // blank entry means there is no parameter to draw with.
        String actionId = e.getActionId();
        IPageCache pageCache = e.getView().getService(IPageCache.class);
        String opParameterJson = pageCache.get(actionId);
        if (StringUtils.isBlank(opParameterJson)) {
            return;
        }
        this.opParameter = SerializationUtils.fromJsonString(opParameterJson,
                ConvertOpParameter.class);
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        doDraw(e.getView(), this.opParameter, rows);
    }

    protected void afterInvokeOperation(OperationResult opResult) {
    }

    /**
     * Copies the configured defaults and entries to clear into a new parameter, then collects
     * candidate source bills. Hidden mode makes at most one ConvertBill whose only rule has the
     * configured id; its entity name is simply the source number. Other modes take the
     * bill-type-filtered list from loadSourceBills.
     */
    protected ConvertOpParameter buildParameter() {
        ConvertOpParameter opParameter = new ConvertOpParameter();
        opParameter.setOpType(ConvertOpType.Draw);
        String entityNumber = getEntityId();
        opParameter.setEntityNumber(entityNumber);
        opParameter.setTargetBillPageId(getView().getPageId());
        opParameter.setDefSourceBill(this.defSourceBill);
        opParameter.setDefRuleId(this.defRuleId);
        opParameter.setDefRuleIdPara(this.defRuleIdPara);
        opParameter.getClearEntrys().addAll(this.clearEntrys);
        if ((getView() instanceof MobileBillView)) {
        }
        if (this.hideDrawForm) {
            List<ConvertRuleElement> rules = loadRules(this.defSourceBill, entityNumber);
            ConvertRuleElement defRule = null;
            for (ConvertRuleElement rule : rules) {
                // Rule ids are compared exactly and case-sensitively; the first match wins.
                if ((rule.isNormual()) && (StringUtils.equals(rule.getId(), this.defRuleId))) {
                    defRule = rule;
                    break;
                }
            }
            if (defRule != null) {
                ConvertBill bill = new ConvertBill();
                bill.setEntityNumber(this.defSourceBill);
                bill.setEntityName(this.defSourceBill);
                ConvertOpRule opRule = new ConvertOpRule();
                opRule.setRuleId(defRule.getId());
                bill.getRules().add(opRule);
                opParameter.getBills().add(bill);
            }
        } else {
            List<ConvertBill> bills = loadSourceBills(entityNumber);
            if (bills != null) {
                opParameter.getBills().addAll(bills);
            }
        }
        // Option variables become custom params, which later travel to both BeforeDrawArgs and
        // DrawArgs.
        if (getOption() != null) {
            opParameter.getCustomParams().putAll(getOption().getVariables());
        }
        opParameter.setOpInfo(getOpInfo());
        return opParameter;
    }

    /**
     * The target bill type is read once. For each source bill that has draw routes to the target,
     * the normal rules are loaded and filtered. A bill is kept, with its surviving rules appended,
     * only if at least one rule survives.
     */
    private List<ConvertBill> loadSourceBills(String targetEntityNumber) {
        List<ConvertBill> list = new ArrayList(10);

        DynamicObject targetBillTypeObj = getTargetBillTypeObj();
        List<ConvertBill> bills = ConvertMetaServiceHelper.loadConvertBills(targetEntityNumber, ConvertOpType.Draw);
        for (ConvertBill bill : bills) {
            List<ConvertRuleElement> rules = loadRules(bill.getEntityNumber(), targetEntityNumber);
            if (!rules.isEmpty()) {
                List<ConvertOpRule> opRules = filterBillType(bill, rules, targetBillTypeObj);
                if (!opRules.isEmpty()) {
                    bill.getRules().addAll(opRules);
                    list.add(bill);
                }
            }
        }
        return list;
    }

    /**
     * Turns each enabled, visible rule into a ConvertOpRule and attaches the source bill types
     * that the rule's bill-type map allows for the current target type. A rule is dropped when no
     * source type can be drawn. It is marked all-types, with exceptions, when every type can be
     * drawn. Otherwise it lists the allowed type ids, or is dropped when that list is empty.
     */
    private List<ConvertOpRule> filterBillType(ConvertBill bill, List<ConvertRuleElement> rules, DynamicObject targetBillTypeObj) {
        List<ConvertOpRule> opRules = new ArrayList();
        BillTypeMapParser parser = new BillTypeMapParser();
        for (ConvertRuleElement rule : rules) {
            // Visibility test. Rule with visibledCtrl=true, drawVisibled=false, non-hidden mode:
            // fails the middle clause and is dropped. Rule with visibledCtrl=false,
            // visibled=false: fails the last clause and is dropped. Rule with visibledCtrl=false,
            // visibled=true: passes both clauses.
            if ((rule.isNormual()) && (((this.hideDrawForm) || (!rule.isVisibledCtrl()))
                    || (rule.isDrawVisibled())) && (((rule.isVisibledCtrl()) || (rule.isVisibled())))) {
                boolean enabled = false;
                ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
                opRule.setVisibled(rule.isVisibled());
                opRule.setVisibledCtrl(rule.isVisibledCtrl());
                opRule.setDrawVisibled(rule.isDrawVisibled());
                // One parser is reused for every rule; its outputs are read right after this call,
                // for the current rule only.
                parser.tryGetSourceBillTypeIds(rule.getBillTypeMapPolicy(), targetBillTypeObj);
                if (!parser.isCannotDrawAnyOne()) {
                    if (parser.isCanDrawAll()) {
                        enabled = true;
                        opRule.setAllBillType(true);
                        opRule.getInvalidBillTypeIds().addAll(parser.getOutCannotDrawBillTypeIds());
                    } else if (!parser.getOutBillTypeIds().isEmpty()) {
                        enabled = true;
                        opRule.getBillTypeIds().addAll(parser.getOutBillTypeIds());
                    }
                    if (enabled) {
                        opRules.add(opRule);
                    }
                }
            }
        }
        return opRules;
    }

    /**
     * Reads the value of the bill's bill-type field, whose key comes from the entity type. Returns
     * null for a non-bill view or an entity without a bill-type field.
     */
    private DynamicObject getTargetBillTypeObj() {
        if ((getView() instanceof IBillView)) {
            String billTypeKey = ((BillEntityType) ((IBillView) getView()).getModel().getDataEntityType()).getBillType();
            if (StringUtils.isNotBlank(billTypeKey)) {
                return (DynamicObject) ((IBillView) getView()).getModel().getValue(billTypeKey);
            }
        }
        return null;
    }

    /**
     * Keeps only rules whose isNormual flag is set, preserving the cache's order. Callers treat
     * the first entry as the default.
     */
    private List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        List<ConvertRuleElement> enableRules = new ArrayList();
        for (ConvertRuleElement rule : rules) {
            if (rule.isNormual()) {
                enableRules.add(rule);
            }
        }
        return enableRules;
    }

    /**
     * Records the defaults as first configured, then checks that the configured source bill and
     * rule pair is among the candidate bills. If it is not, the rule id is blanked so the fallback
     * below picks one. Example: source A with rule r9, where A only offers r1 and r2. The rule is
     * blanked, convertBill becomes A, r1 is chosen, and the source stays A.
     */
    private void doBeforeDraw(ConvertOpParameter opParameter) {
        String ruleId = "";
        opParameter.setSrcDefSourceBill(opParameter.getDefSourceBill());
        opParameter.setSrcDefRuleId(opParameter.getDefRuleId());
        if ((StringUtils.isNotBlank(opParameter.getDefSourceBill())) && (StringUtils.isNotBlank(opParameter.getDefRuleId()))) {
            boolean flag = false;
            // The label lets a match in the inner loop exit both loops at once.
            search:
            for (ConvertBill bill : opParameter.getBills()) {
                if (bill.getEntityNumber().equals(opParameter.getDefSourceBill())) {
                    for (ConvertOpRule rule : bill.getRules()) {
                        if (rule.getRuleId().equals(opParameter.getDefRuleId())) {
                            flag = true;
                            break search;
                        }
                    }
                }
            }

            if (!flag) {
                opParameter.setDefRuleId("");
                opParameter.setDefRuleIdPara("");
            }
        }

        // When nothing usable is configured, the first rule of the configured source bill is used,
        // or of the first candidate bill when none is configured. The source bill is filled in only
        // if it is blank.
        if ((StringUtils.isBlank(opParameter.getDefSourceBill())) || (StringUtils.isBlank(opParameter.getDefRuleId()))) {
            List<ConvertBill> bills = opParameter.getBills();
            if (bills.size() == 0) {
                getView().showTipNotification((ResManager.loadKDString("请配置源单。", "Draw_7", "bos-botp-business", new Object[0])));
            }
            ConvertBill convertBill = bills.get(0);
            for (ConvertBill bill : bills) {
                if (bill.getEntityNumber().equals(opParameter.getDefSourceBill())) {
                    convertBill = bill;
                    break;
                }
            }
            // Every bill reaching here has at least one rule, because both paths in buildParameter
            // add a bill only together with one or more rules.
            ruleId = convertBill.getRules().get(0).getRuleId();
            if (StringUtils.isBlank(opParameter.getDefSourceBill())) {
                opParameter.setDefSourceBill(bills.get(0).getEntityNumber());
            }
            opParameter.setDefRuleId(ruleId);
            // From here the recorded source-rule value is the chosen rule, while the recorded
            // source bill keeps its value from the start of this method.
            opParameter.setSrcDefRuleId(ruleId);
        }
        String sourceEntityNumber = opParameter.getDefSourceBill();
        ruleId = opParameter.getDefRuleId();

        // The resolved source, target, page, rule, duplicate flags, custom params and op info go
        // to the conversion service. The service answers with the list filter, the layout, the
        // default entity and the source org.
        BeforeDrawArgs args = new BeforeDrawArgs();
        args.setSourceEntityNumber(sourceEntityNumber);
        args.setTargetEntityNumber(opParameter.getEntityNumber());
        args.setTargetPageId(opParameter.getTargetBillPageId());
        args.setRuleId(ruleId);
        args.setDuplicateRemove(this.duplicateRemove);
        args.setDuplicateEntryRemove(this.duplicateEntryRemove);
        args.getCustomParams().putAll(opParameter.getCustomParams());
        args.setOpInfo(getOpInfo());

        ConvertOperationResult opResult;
        try {
            opResult = ConvertServiceHelper.beforeDraw(args);
        } catch (KDException e) {
            PushAndDrawUtil.nonMetaNotFound(e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("number为%s（源单标识）的元数据不存在。", "PushAndDrawUtil_0", "bos-botp-core", new Object[0]),
                    new Object[]{args.getSourceEntityNumber()}));
        }

        BeforeDrawOpResult result = (BeforeDrawOpResult) opResult;
        if (!result.isSuccess()) {
            getView().showErrorNotification(result.getMessage());
        } else {
            // The same generated id keys the page-cache entry and the CloseCallBack, which links
            // this request to closedCallBack. The parameter is serialized after the defaults above
            // are resolved, so the callback sees the chosen source bill and rule.
            String callBackActionId = DBServiceHelper.genStringId();
            FormShowParameter showParameter = buildDrawSourceListParameter(sourceEntityNumber, result, callBackActionId);
            String opParameterJson = SerializationUtils.toJsonString(opParameter);

            IPageCache pageCache = getView().getService(IPageCache.class);
            pageCache.put(callBackActionId, opParameterJson);
            CloseCallBack closeCallBack = new CloseCallBack(getClass().getName(), callBackActionId);
            showParameter.setCloseCallBack(closeCallBack);
            // The list opens under the source form's application rather than the target's.
            if (StringUtils.isNotBlank(sourceEntityNumber)) {
                showParameter.setCustomParam("ServiceAppId", FormMetadataCache.getFormConfig(sourceEntityNumber).getAppId());
            }
            getView().showForm(showParameter);
        }
    }

    /**
     * Prefers the layout named by the beforeDraw result, otherwise the source entity number.
     * Applies the returned filter, a default entity and org isolation. On a mobile bill view, the
     * list parameter is wrapped in a mobile form.
     */
    private FormShowParameter buildDrawSourceListParameter(String sourceEntityNumber, BeforeDrawOpResult beforeDrawResult, String callBackActionId) {
        String filter = beforeDrawResult.getDrawFilter();
        //优先使用参数指定的源单布局，否则使用源单标识
        String sourceFormId = StringUtils.isNotBlank(beforeDrawResult.getDrawSourceLayout()) ?
                beforeDrawResult.getDrawSourceLayout() : sourceEntityNumber;

        ListShowParameter listShowParameter = PushAndDrawUtil.tryCreateShowListForm(sourceFormId, sourceEntityNumber);
        String errmsg = (String) listShowParameter.getCustomParam("errmsg");
        if (StringUtils.isNotBlank(errmsg)) {
            getView().showErrorNotification(errmsg);
        }

        listShowParameter.setShowFullScreen(true);
        listShowParameter.getCustomParams().put("isIgnoreLicense", Boolean.valueOf(true));
        listShowParameter.getCustomParams().put("bos_call_source_type", "botp_draw");

        listShowParameter.getListFilterParameter().setQFilter(filter);
        /* 设置默认选中单据体 */
        if (beforeDrawResult.getDrawSelectedEntity().size() > 0) {
            // Only the last entity is used. For example, ["entryA", "subentryB"] selects
            // subentryB, and row merging is switched off.
            String selectEntity = beforeDrawResult.getDrawSelectedEntity().get(beforeDrawResult.getDrawSelectedEntity().size() - 1);
            listShowParameter.getListFilterParameter().setSelectEntity(selectEntity);
            listShowParameter.getCustomParams().put("ismergerows", Boolean.valueOf(false));
        }

        // With a source main org the list is limited to that org; otherwise org isolation is
        // turned off.
        if (beforeDrawResult.getSrcMainOrgId() != null) {
            listShowParameter.setIsolationOrg(true);
            listShowParameter.setUseOrgId(beforeDrawResult.getSrcMainOrgId());
        } else {
            listShowParameter.setIsolationOrg(false);
        }
        if ((getView() instanceof MobileBillView)) {
            return buildMobileF7ListParameter(sourceEntityNumber, listShowParameter, callBackActionId);
        }
        return listShowParameter;
    }

    /**
     * Builds the mobile picker from the source bill's mobile list settings. When no primary field
     * is set, the bill number and main org replace both the primary and the second field. The
     * general F7 draw form is returned unless the public parameter parses as true
     * (Boolean.parseBoolean, so only "true" in any case). In that case a botp_mobile_draw form is
     * returned, floating unless showModal is set.
     */
    private FormShowParameter buildMobileF7ListParameter(String sourceEntityNumber, ListShowParameter listShowParameter, String callBackActionId) {
        BillParam billParam = ParameterHelper.getBillParam(sourceEntityNumber);
        String primaryField = billParam.getMobileListF7Config().getPrimaryField();
        String secondField = billParam.getMobileListF7Config().getSecondField();
        String iconField = billParam.getMobileListF7Config().getIconField();
        boolean showModel = billParam.getMobileListF7Config().isShowModal();
        int pageRow = billParam.getMobileListF7Config().getPageRow();

        if (StringUtils.isBlank(primaryField)) {
            BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(sourceEntityNumber);
            primaryField = srcMainType.getBillNo();
            secondField = srcMainType.getMainOrg();
        }
        // The serialized opParameter, or "" when it is null, goes with the form together with the
        // callback action id.
        FormShowParameter createGeneralF7ShowForm = ShowFormHelper.createMobListF7DrawShowForm(callBackActionId, listShowParameter, primaryField, secondField, iconField, showModel, pageRow, this.opParameter == null ? "" : SerializationUtils.toJsonString(this.opParameter));
        createGeneralF7ShowForm.setCustomParam("showFrequent", Boolean.valueOf(false));
        createGeneralF7ShowForm.setCaption(listShowParameter.getCaption());
        createGeneralF7ShowForm.setCustomParam("hideDrawForm", Boolean.valueOf(this.hideDrawForm));//将hideDrawForm传递
        createGeneralF7ShowForm.setCustomParam("duplicateremove", Boolean.valueOf(this.duplicateRemove));
        createGeneralF7ShowForm.setCustomParam("duplicateentryremove", Boolean.valueOf(this.duplicateEntryRemove));

        Object botpMobiledrawNewParam = systemParamService.loadPublicParameterFromCache("botp_mobiledraw_new_param");
        if ((botpMobiledrawNewParam != null) && (Boolean.parseBoolean(botpMobiledrawNewParam.toString()))) {
            MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
            FormConfig formConfig = FormMetadataCache.getMobListFormConfig(sourceEntityNumber);
            mobileFormShowParameter.setCaption(formConfig.getCaption().toString());
            mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            if (showModel) {
                mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            }
            mobileFormShowParameter.setFormId("botp_mobile_draw");
            mobileFormShowParameter.setCustomParam("opparam", this.opParameter == null ? "" : SerializationUtils.toJsonString(this.opParameter));
            mobileFormShowParameter.setCustomParam("callBackActionId", callBackActionId);
            mobileFormShowParameter.setCustomParam("hideDrawForm", Boolean.valueOf(this.hideDrawForm));//将hideDrawForm传递
            mobileFormShowParameter.setCustomParam("pageRow", Integer.valueOf(pageRow));
            mobileFormShowParameter.setCustomParam("primaryField", primaryField);
            mobileFormShowParameter.setCustomParam("duplicateremove", Boolean.valueOf(this.duplicateRemove));
            mobileFormShowParameter.setCustomParam("duplicateentryremove", Boolean.valueOf(this.duplicateEntryRemove));
            return mobileFormShowParameter;
        }
        return createGeneralF7ShowForm;
    }

    /**
     * Does nothing for null or empty rows. Otherwise it draws with the resolved source and rule,
     * asking for a conversion report and a data mutex. Results load only when the draw succeeds
     * and yields at least one cache page; any other outcome shows the report through
     * Push.showReport.
     */
    private void doDraw(IFormView targetBillView, ConvertOpParameter opParameter, ListSelectedRowCollection srcRows) {
        if ((srcRows == null) || (srcRows.size() == 0)) {
            return;
        }
        String sourceEntityNumber = opParameter.getDefSourceBill();
        String ruleId = opParameter.getDefRuleId();
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(sourceEntityNumber);
        args.setTargetEntityNumber(opParameter.getEntityNumber());
        // Asks the service to lock the drawn source data. addReleaseSourceDataMutexPlugin later
        // records those source ids, so the locks can be released with the target bill.
        args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        args.getSelectedRows().addAll(srcRows);
        args.setTargetPageId(opParameter.getTargetBillPageId());
        args.setRuleId(ruleId);
        args.setBuildConvReport(true);
        args.getClearEntrys().addAll(opParameter.getClearEntrys());
        args.getCustomParams().putAll(opParameter.getCustomParams());
        args.setOpInfo(opParameter.getOpInfo());
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        if ((result.isSuccess()) && (result.getCachePageIds().size() != 0)) {
            IBillView billView = (IBillView) targetBillView;

            // Loads reference data for the converted objects. The same provider is later passed to
            // release.
            IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                    BusinessDataReader.loadRefence(dataEntitys, type);
                }
            };
            // Only the first loaded object is pushed into the model below; at least one is
            // expected, since a cache page id exists.
            List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, (BillEntityType) billView.getModel().getDataEntityType());
            try {
                // Registered before the model push. Any exception is logged at info level and does
                // not stop the draw.
                addReleaseSourceDataMutexPlugin(billView, result);
            } catch (Exception e) {
                log.info("addReleaseSourceDataMutexPlugin error:" + e);
            }
            ((IBillModel) billView.getModel()).push(dataEntitys.get(0));

            bindDrawAttachments(billView, result.getBillAttachmentPanelInfos());

            billView.updateView();

            // Called only after the view is refreshed, once the converted objects are in the
            // model.
            result.release(refProvider, (BillEntityType) billView.getModel().getDataEntityType());
        } else {
            Push.showReport(targetBillView, args, result);
        }
    }

    /**
     * Registers the list parameter, mobile list parameter and selected-row types with the
     * serializer, so nested values of these types can be written to JSON.
     */
    private static String serializeListShowParameter(ListShowParameter listShowParameter) {
        List<IDataEntityType> dataEntityTypes = new ArrayList();
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return dcJsonSerializer.serializeToString(listShowParameter, null);
    }

    /**
     * Uses only the first bill's attachment map, which maps panel key to items. Each list is
     * converted for the temporary cache, merged with what the page already caches, then
     * de-duplicated. A shown panel is checked against its current data; a missing panel is checked
     * only within the list. The merged map is written back under "TampAttCache" plus the page id.
     */
    private void bindDrawAttachments(IBillView billView, Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos) {
        if ((billAttachmentPanelInfos == null) || (billAttachmentPanelInfos.size() == 0)) {
            return;
        }
        Map<String, List<AttachmentItemInfo>> firstBillAttachments = (Map) billAttachmentPanelInfos.values().iterator().next();
        Map<String, List<Map<String, Object>>> attachmentMap = AttachmentPanelConvertHelper.convertBillAttachmentInfosToBillAttachmentInfoMaps(firstBillAttachments);
        attachmentMap.replaceAll((key, value) -> AttachmentPanelConvertHelper.convertAttachmentInfoMapForTempCache(value));

        String tempAttCacheKey = "TampAttCache" + billView.getPageId();
        IPageCache cache = billView.getPageCache();
        mergeTempAttachments(cache, tempAttCacheKey, attachmentMap);

        for (Map.Entry<String, List<Map<String, Object>>> entry : attachmentMap.entrySet()) {
            AttachmentPanel panel = (AttachmentPanel) billView.getControl(entry.getKey());
            if (panel != null) {
                List<Map<String, Object>> attachs = panel.getAttachmentData();
                AttachmentPanelConvertHelper.distinctTempAttachmentsForDraw(attachs, entry.getValue());
            } else {
                AttachmentPanelConvertHelper.distinctTempAttachmentsForDraw(entry.getValue());
            }
        }

        cache.put(tempAttCacheKey, SerializationUtils.toJsonString(attachmentMap));
    }

    /**
     * Merges the cached attachments into attachmentMap in place. A panel key not yet present takes
     * the cached list; otherwise cached items are put in front. Example: cached {A:[x]} and new
     * {A:[y], B:[z]} give {A:[x,y], B:[z]}.
     */
    private void mergeTempAttachments(IPageCache cache, String tempAttCacheKey, Map<String, List<Map<String, Object>>> attachmentMap) {
        String tempCache = cache.get(tempAttCacheKey);
        if (StringUtils.isNotBlank(tempCache)) {
            Map<String, List<Map<String, Object>>> tempCacheAttachmentMap = SerializationUtils.fromJsonString(tempCache, Map.class);

            for (Map.Entry<String, List<Map<String, Object>>> entry : tempCacheAttachmentMap.entrySet()) {
                List<Map<String, Object>> attachs = (List) attachmentMap.get(entry.getKey());
                List<Map<String, Object>> tempAttachs = (List) entry.getValue();
                if (attachs == null) {
                    attachmentMap.put(entry.getKey(), tempAttachs);
                } else if ((tempAttachs != null) && (!tempAttachs.isEmpty())) {
                    attachs.addAll(0, tempAttachs);
                }
            }
        }
    }

    /**
     * Adds the mutex-release plugin as a custom plugin only when the form config does not already
     * list it, and caches the show parameter so the addition is kept. It then records the source
     * entity and its locked bill ids on the view.
     */
    private void addReleaseSourceDataMutexPlugin(IFormView billView, ConvertOperationResult drawResult) {
        boolean exist = false;
        String plugInName = "kd.bos.form.plugin.botp.ReleaseConvertDataMutexPlugin";
        for (Plugin plugin : billView.getFormShowParameter().getFormConfig().getPlugins()) {
            if (StringUtils.equals(plugin.getClassName(), plugInName)) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            billView.getFormShowParameter().addCustPlugin(plugInName);
            billView.cacheFormShowParameter();
        }

        ReleaseConvertDataMutexUtil.addConvertDataMutex(billView, drawResult.getSourceEntityNumber(), drawResult.getDataMutexSrcBillIds());
    }
}

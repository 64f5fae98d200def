/*
 * Drives the convert dialog that either pushes selected rows of a source bill into a target bill
 * or draws source rows into an open target bill. New data fills the bill combo, which fills the
 * rule and target-organization combos in turn, and a change of the bill field refills both.
 * Clicking OK branches on the op type. Push builds PushArgs from the form fields and either calls
 * ConvertServiceHelper.push or dispatches a background task. Draw asks the service for a filter,
 * opens a source list, and on that list's close callback draws into the target bill view. One
 * ConvertOpParameter, read lazily from the form's custom parameters, feeds every step, and when
 * the last-rule service is enabled the chosen bill and rule are stored per user.
 */
package kd.bos.form.plugin.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.botp.LastBillRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.LastBillRuleRecord;
import kd.bos.entity.botp.PushAndDrawUtil;
import kd.bos.entity.botp.helper.AttachmentPanelConvertHelper;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.OpInfo;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.operate.botp.PushBigDataExecuter;
import kd.bos.form.plugin.botp.jobtask.BackgroundTaskManager;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.MapUtils;

public class ConvertOpFormEdit extends ConvertOpFormEditAbstract {

    private static final Log log = LogFactory.getLog(ConvertOpFormEdit.class);
    private static final String BOS_FORM_BUSINESS = "bos-botp-formplugin";
    public static final String FormId_ConvertOp = "botp_convertop";
    public static final String FormId_ConvertResult = "botp_convertresult";
    public static final String CustParam_OpParam = "opparam";
    private static final String KEY_FBILL = "fbill";
    private static final String KEY_FRULE = "frule";
    // 目标组织下拉框
    private static final String KEY_FRELATIONORG = "frelationorg";
    // 整单转换复选框
    private static final String KEY_WHOLECONVERT = "wholeconvert";
    private static final String KEY_SHOWREPORT = "showreport";
    private static final String KEY_OUTFORMULA = "outformula";
    private static final String KEY_PUSHANDSAVE = "pushandsave";
    // 后台执行选项
    private static final String KEY_BACKGROUND_OPTION = "backgroundoption";
    private static final String KEY_OK = "btnok";
    private static final String BILLPARAMETER_SHOWREPORT = "default_showreport";
    private static final String CLOSECALLACTIONID_DRAW = "draw";
    private static final String CLOSECALLACTIONID_CONVERTPROGRESS = "convertprogress";
    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
    /**
     * Static, so every instance of this dialog submits work to the same pool of five worker
     * threads.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ConvertOpFormEdit", 5);
    /**
     * Stores and returns the last bill and rule a user chose, keyed by user id, the source entity
     * number and the literal "push" or "draw"; it is consulted only when isEnabled() returns true.
     */
    private LastBillRuleService lastBillRuleService = new LastBillRuleService();
    private static final Log logger = LogFactory.getLog(ConvertOpFormEdit.class);

    @Override
    public void initialize() {
        super.initialize();
        //增加按钮点击事件监听 
        this.addClickListeners(new String[] { KEY_OK });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The bill combo is filled first because it sets fbill and then fills the rule and
        // organization combos from that choice.
        fillBillCombo();
        setShowReportByBillParameter();
    }

    /**
     * Only for a Push op with a non-blank entity number does this read the cached bill parameter
     * default_showreport and copy it into the showreport checkbox. Any exception, including a cast
     * failure on that value, is logged and leaves the checkbox as it was.
     */
    private void setShowReportByBillParameter() {
        try {
            ConvertOpType opType = opParameter.getOpType();
            if (opType != ConvertOpType.Push)
                return;
            String entityNumber = opParameter.getEntityNumber();
            if (StringUtils.isBlank(entityNumber))
                return;
            Map<String, Object> billParameter = SystemParamServiceHelper.loadBillParameterObjectFromCache(entityNumber);
            if (MapUtils.isEmpty(billParameter))
                return;
            boolean defaultShowReport = ((Boolean) billParameter.get(BILLPARAMETER_SHOWREPORT)).booleanValue();
            this.getModel().setValue(KEY_SHOWREPORT, Boolean.valueOf(defaultShowReport));
        } catch (Exception e) {
            log.error(e);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // compareTo against an enum constant is non-zero only for a different constant, so the
        // report and formula options stay visible only for Push.
        if (this.getConvertOpParamter().getOpType().compareTo(ConvertOpType.Push) != 0) {
            this.getView().setVisible(Boolean.valueOf(false), new String[] { KEY_SHOWREPORT, KEY_OUTFORMULA });
        }
        // The whole-convert box stays visible for Draw, or for any op opened from a list page. For
        // example, a push launched from a single bill form hides it.
        if ((this.getConvertOpParamter().getOpType().compareTo(ConvertOpType.Draw) != 0) && (!isListView())) {
            this.getView().setVisible(Boolean.valueOf(false), new String[] { KEY_WHOLECONVERT });
        }
    }

    /**
     * Returns true only when the dialog has a parent page id, that page's view can be found, and
     * that view is an IListView; a missing id or view yields false.
     */
    private boolean isListView() {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        if (StringUtils.isEmpty(parentPageId))
            return false;
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if (parentView == null)
            return false;
        return (parentView instanceof IListView);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        if (KEY_OK.equalsIgnoreCase(srcCtrl.getKey())) {
            ConvertOpParameter opParameter = this.getConvertOpParamter();
            // Op types other than Push and Draw, such as SpecPush, start no conversion here, but
            // they still fall through to the record step below.
            if (opParameter.getOpType() == ConvertOpType.Push) {
                doPush(opParameter);
            } else if (opParameter.getOpType() == ConvertOpType.Draw) {
                doBeforeDraw(opParameter);
            }

            String fldValue = (String) this.getModel().getValue(KEY_FBILL);
            // 三方转换单据在外面记录最后下推规则
            if (lastBillRuleService.isEnabled() && !ConvertOpFormEditForThird.isThirdConvertBill(fldValue)) {
                LastBillRuleRecord record = lastBillRuleService.getLastBillRuleRecord(
                        RequestContext.get().getCurrUserId(), opParameter.getEntityNumber(),
                        opParameter.getOpType() == ConvertOpType.Push ? "push" : "draw");
                record.setBill(fldValue);
                record.setRule((String) this.getModel().getValue(KEY_FRULE));
                lastBillRuleService.addRecord(record);
            }

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Both refills pass null, so each looks up the current bill from the new fbill value. The
        // rule combo is refilled first so that fillOrgCombo reads the newly chosen frule.
        if (e.getProperty().getName().equalsIgnoreCase(KEY_FBILL)) {
            fillRuleCombo(null);
            fillOrgCombo(null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // "draw" comes back from the source list opened by doBeforeDraw with the user's selected
        // rows, and "convertprogress" comes back from the progress form with a task id string.
        if (closedCallBackEvent.getActionId().equalsIgnoreCase(CLOSECALLACTIONID_DRAW)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            doDraw(rows);
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(CLOSECALLACTIONID_CONVERTPROGRESS)) {
            String taskId = (String) closedCallBackEvent.getReturnData();
            showPushBigDataResult(taskId);
        }
    }

    /**
     * Reads the target bill, rule, organization and report choice from the form, builds PushArgs,
     * applies three-party overrides and whole-bill handling, then runs the push in the background
     * or in the foreground. In the foreground it opens the resulting target bills from the parent
     * view, or shows the convert report in this dialog.
     */
    private void doPush(ConvertOpParameter opParameter) {
        String targetEntityNumber = (String) this.getModel().getValue(KEY_FBILL);
        String ruleId = (String) this.getModel().getValue(KEY_FRULE);
        String defOrgId = (String) this.getModel().getValue(KEY_FRELATIONORG);
        Boolean showReport = (Boolean) this.getModel().getValue(KEY_SHOWREPORT);
        // "1" is used when the form has no background-option field, which means the push moves to
        // the background only when there are more than 20000 rows.
        String backGroundOption = "1";
        // 表单上存在后台执行选项时才读取
        if (this.getModel().getProperty(KEY_BACKGROUND_OPTION) != null) {
            backGroundOption = (String) this.getModel().getValue(KEY_BACKGROUND_OPTION);
        }

        // The combo value may carry a three-party suffix, so the real entity number goes into the
        // args while the raw value is passed on to overWriteArgsByThirdPushArgs.
        PushArgs args = buildPushArgs(opParameter,
                ConvertOpFormEditForThird.getRealTargetEntityNumber(targetEntityNumber), ruleId, defOrgId);

        // null means the rule check in buildPushArgs failed and its notification has already been
        // shown, so the dialog stays open.
        if (args == null)
            return;

        // 三方转换覆盖对转换参数的处理方式
        ConvertOpFormEditForThird convertOpFormEditForThird = new ConvertOpFormEditForThird(this);
        convertOpFormEditForThird.overWriteArgsByThirdPushArgs(args, targetEntityNumber, ruleId, defOrgId);

        // The parent page is the view that receives the opened target bills and the final form
        // actions before this dialog closes.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        Push.addPushByBillOption(parentView, args);

        // 列表视图且未合并行时，整单转换将 selectedRows 中的分录主键全部置空
        try {
            // The cast assumes a list parent, which isListView has just checked. Any exception
            // here is logged and the push goes on without the whole-bill handling.
            if (isListView()
                    && !((ListShowParameter) parentView.getFormShowParameter()).getListUserOption().isMergeRow()) {
                Boolean wholeConvert = (Boolean) this.getModel().getValue(KEY_WHOLECONVERT);
                args.addCustomParam("botp_pushByBill", String.valueOf(wholeConvert));
                if (Boolean.TRUE.equals(wholeConvert)) {
                    List<ListSelectedRow> selectedRows = args.getSelectedRows();
                    // Clearing the entry and sub-entry keys makes each selected row point to its
                    // whole bill. For example, three selected entry rows of one order all become
                    // bill-level rows.
                    for (ListSelectedRow selectedRow : selectedRows) {
                        selectedRow.setEntryPrimaryKeyValue(null);
                        selectedRow.setSubEntryPrimaryKeyValue(null);
                    }
                    args.setSelectedRows(selectedRows);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }

        // 下推后台执行：选项1且超过20000条时自动转后台执行，选项2指定后台执行
        if ((("1".equals(backGroundOption)) && args.getSelectedRows().size() > 20000) || "2".equals(backGroundOption)) {
            // The report choice is stored on the args because the background job cannot read it
            // from this form.
            args.setShowReport(showReport);
            pushAndSaveBackGround(args);
            return;
        }

        logger.info("下推参数：" + SerializationUtils.toJsonString(args));

        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // Success also needs at least one cached target page or saved target id. With exactly one
        // (for example one cache page and no saved ids) a single bill is shown; with two or more
        // the multi-bill view is used. Otherwise the report appears here and the dialog stays
        // open.
        if (result.isSuccess() && (result.getCachePageIds().size() + result.getTargetBillIds().size()) != 0) {
            if ((result.getCachePageIds().size() + result.getTargetBillIds().size()) == 1) {
                Push.showTargetBill(parentView, args, result, showReport);
                // Flushes the parent view's pending actions to the client before this dialog
                // closes, so the opened bill is not lost.
                this.getView().sendFormAction(parentView);
                this.getView().close();
            } else {
                Push.showMultiTargetBills(parentView, args, result, showReport);
                this.getView().sendFormAction(parentView);
                this.getView().close();
            }
        } else {
            Push.showReport(this.getView(), args, result);
        }
    }

    /**
     * Returns null when the user left auto-match selected but the op parameter requires an
     * explicit rule. The app id comes from the op parameter, or from the form's check-right app id
     * when that is blank.
     */
    private PushArgs buildPushArgs(ConvertOpParameter opParameter,
            String targetEntityNumber, String ruleId, String defOrgId) {
        PushArgs args = PushArgsFactory.newInstances();
        if (StringUtils.isNotBlank(opParameter.getAppId())) {
            args.setAppId(opParameter.getAppId());
        } else {
            args.setAppId(this.getView().getFormShowParameter().getCheckRightAppId());
        }
        args.setSourceEntityNumber(opParameter.getEntityNumber());
        args.setTargetEntityNumber(targetEntityNumber);
        args.setHasRight(opParameter.isHasRight());
        // 开启源单数据锁定
        args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        // 转换完毕后自动保存目标单
        args.setAutoSave(true);

        // 添加目标单据的全部规则
        for (ConvertBill bill : opParameter.getBills()) {
            // Only the first bill whose entity number matches case-insensitively supplies its
            // rules, and the break stops any later duplicates from adding more.
            if (!StringUtils.equalsIgnoreCase(targetEntityNumber, bill.getEntityNumber())) {
                continue;
            }

            for (ConvertOpRule rule : bill.getRules()) {
                args.getRuleIds().add(rule.getRuleId());
            }
            break;
        }
        // "@all" is the auto-match item that fillRuleCombo adds first for push. Leaving ruleId
        // unset lets the service choose among the rule ids collected above.
        if (!"@all".equals(ruleId)) {
            args.setRuleId(ruleId);
        } else {
            if (this.getConvertOpParamter().isMustSelectRule()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择转换规则。", "ConvertOpFormEdit_5", BOS_FORM_BUSINESS, new Object[] { }));
                return null;
            }
        }

        // "0" is the value of the auto-calculate organization item, so it is skipped like a blank.
        // For example "0" sets no default org, while "123" sets 123L.
        if (!StringUtils.isBlank(defOrgId) && !StringUtils.equals("0", defOrgId)) {
            args.setDefOrgId(Long.valueOf(defOrgId));
        }
        args.setSelectedRows(opParameter.getSelectedRows());

        // 构建转换报告
        args.setBuildConvReport(true);
        // 处理自定义参数
        args.getCustomParams().putAll(opParameter.getCustomParams());
        // 设置操作数据
        args.setOpInfo(opParameter.getOpInfo());

        // getProperty returns null when the form has no such field, and in that case no
        // botp_outformula parameter is sent.
        if (this.getModel().getProperty(KEY_OUTFORMULA) != null) {
            // 表单上存在公式转换开关时才读取
            Boolean outFormula = (Boolean) this.getModel().getValue(KEY_OUTFORMULA);
            args.addCustomParam("botp_outformula", String.valueOf(outFormula));
        }
        return args;
    }

    /**
     * Dispatches the args to a background task, shows the notice on the parent view, flushes that
     * view's actions to the client and closes this dialog, in that order, so the notice survives
     * the close.
     */
    private void pushAndSaveBackGround(PushArgs args) {
        BackgroundTaskManager pushAndSaveJob = BackgroundTaskManager.newInstance(this.getView());
        pushAndSaveJob.dispatchBackgroundTask(args);
        IFormView view = this.getView().getParentView();
        view.showTipNotification(ResManager.loadKDString("下推数量超过20000条, 已转后台执行。",
                "ConvertOpFormEdit_7", BOS_FORM_BUSINESS, new Object[0]));
        this.getView().sendFormAction(view);
        this.getView().close();
    }

    @SuppressWarnings("unused")
    private void doPushAndSave(PushArgs args) {
        ConvertProgressEdit.showConvertProgressForm(this.getView(), args,
                new CloseCallBack(this, CLOSECALLACTIONID_CONVERTPROGRESS));
        String argJson = SerializationUtils.toJsonString(args);
        ConvertOpProgressCache.setConvertArgs(args.getTaskId(), argJson);
        PushBigDataExecuter executer = new PushBigDataExecuter(args);
        threadPool.execute(executer);
    }

    /**
     * Ignores a blank task id. Otherwise it fetches the cached result; if that is missing, nothing
     * is shown. The task's cache is cleared at the end in every non-blank case, so a second call
     * with the same id finds nothing.
     */
    private void showPushBigDataResult(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        ConvertOperationResult result = ConvertOpProgressCache.getCacheOperateResult(taskId);
        if (result != null) {
            boolean fail = false;
            // The loop stops at the first report that is not a full success. For example, with
            // three reports where the second failed partly, fail becomes true and the third is
            // never checked.
            for (SourceBillReport billReport : result.getBillReports()) {
                if (!billReport.isFullSuccess()) {
                    fail = true;
                    break;
                }
            }
            // The summary message needs every report to be a full success and at least one target
            // id. Anything else rebuilds the args from the JSON cached under the task id and shows
            // the full report.
            if (!fail && !(result.getTargetBillIds().isEmpty())) {
                this.getView().showMessage(
                        String.format(ResManager.loadKDString("大单下推执行完毕，自动生成了%1$s张目标单，共耗费%2$s秒",
                                "ConvertOpFormEdit_8", BOS_FORM_BUSINESS, new Object[0]),
                                result.getTargetBillIds().size(), result.getRunSecond()));
            } else {
                // 下推、保存失败显示转换报告
                String argJson = ConvertOpProgressCache.getConvertArgs(taskId);
                PushArgs args = SerializationUtils.fromJsonString(argJson, PushArgs.class);
                Push.showReport(this.getView(), args, result);
            }
        }
        ConvertOpProgressCache.clearCache(taskId);
    }

    /**
     * In draw mode the fbill combo holds the source bill, and the op parameter's own entity is the
     * target bill whose page will receive the drawn data.
     */
    private void doBeforeDraw(ConvertOpParameter opParameter) {
        String sourceEntityNumber = (String) this.getModel().getValue(KEY_FBILL);
        String ruleId = (String) this.getModel().getValue(KEY_FRULE);

        BeforeDrawArgs args = new BeforeDrawArgs();
        args.setSourceEntityNumber(sourceEntityNumber);
        args.setTargetEntityNumber(opParameter.getEntityNumber());
        args.setTargetPageId(opParameter.getTargetBillPageId());
        args.setRuleId(ruleId);
        // 前台传递的重复拉单过滤选项
        boolean duplicateRemove = false;
        boolean duplicateEntryRemove = false;
        // Both duplicate filters come from the form's custom params and default to false when
        // absent; a present value must be a Boolean.
        if (this.getView().getFormShowParameter().getCustomParam("duplicateremove") != null) {
            duplicateRemove = (Boolean) this.getView().getFormShowParameter().getCustomParam("duplicateremove");
        }
        if (this.getView().getFormShowParameter().getCustomParam("duplicateentryremove") != null) {
            duplicateEntryRemove = (Boolean) this.getView().getFormShowParameter()
                    .getCustomParam("duplicateentryremove");
        }

        args.setDuplicateRemove(duplicateRemove);
        args.setDuplicateEntryRemove(duplicateEntryRemove);
        args.getCustomParams().putAll(opParameter.getCustomParams());

        ConvertOperationResult opResult = null;
        try {
            // Each KDException is passed to PushAndDrawUtil.nonMetaNotFound and, if that call
            // returns, is replaced by a KDBizException that names the source entity number.
            opResult = ConvertServiceHelper.beforeDraw(args);
        } catch (KDException e) {
            PushAndDrawUtil.nonMetaNotFound(e);
            throw new KDBizException(String.format(ResManager.loadKDString("number为%s（源单标识）的元数据不存在。", "PushAndDrawUtil_0",
                    "bos-botp-core", new Object[0]), args.getSourceEntityNumber()));
        }
        BeforeDrawOpResult result = (BeforeDrawOpResult) opResult;
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(result.getMessage());
        } else {
            String filter = result.getDrawFilter();
            // A layout given by the service replaces the source entity number as the list form id;
            // a blank layout falls back to the entity number.
            String sourceFormId = StringUtils.isNotBlank(result.getDrawSourceLayout()) ? result.getDrawSourceLayout()
                    : sourceEntityNumber;

            // 尝试创建列表参数，如果创建不成功，返回异常提示
            ListShowParameter showParameter = PushAndDrawUtil.tryCreateShowListForm(sourceFormId, sourceEntityNumber);
            // The error is shown, but the list is still opened with the parameter that was
            // returned.
            String errmsg = (String) showParameter.getCustomParam("errmsg");
            if (!StringUtils.isBlank(errmsg)) {
                this.getView().showErrorNotification(errmsg);
            }

            showParameter.setShowFullScreen(true);
            showParameter.getCustomParams().put("isIgnoreLicense", true);
            showParameter.getCustomParams().put("bos_call_source_type", "botp_draw");
            showParameter.getListFilterParameter().setQFilter(filter);
            // 指定列表选择的实体面板
            if (result.getDrawSelectedEntity().size() > 0) {
                // 取最后一个实体
                String selectEntity = result.getDrawSelectedEntity().get(result.getDrawSelectedEntity().size() - 1);
                showParameter.getListFilterParameter().setSelectEntity(selectEntity);
                showParameter.getCustomParams().put("ismergerows", Boolean.valueOf(false));
            }
            // 设置源单主组织隔离
            if (result.getSrcMainOrgId() != null) {
                showParameter.setIsolationOrg(true);
                showParameter.setUseOrgId(result.getSrcMainOrgId());
            } else {
                showParameter.setIsolationOrg(false);
            }

            // The "draw" action id sends the rows picked in the list back through closedCallBack
            // into doDraw.
            CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLACTIONID_DRAW);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * A null or empty selection, as when the list closes without picking rows, does nothing and
     * leaves this dialog open.
     */
    private void doDraw(ListSelectedRowCollection rows) {
        if (rows == null || rows.size() == 0) {
            return;
        }

        ConvertOpParameter opParameter = this.getConvertOpParamter();
        String sourceEntityNumber = (String) this.getModel().getValue(KEY_FBILL);
        String ruleId = (String) this.getModel().getValue(KEY_FRULE);

        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(sourceEntityNumber);
        args.setTargetEntityNumber(opParameter.getEntityNumber());
        // 开启源单数据锁定
        args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        args.getSelectedRows().addAll(rows);
        args.setTargetPageId(opParameter.getTargetBillPageId());
        args.setRuleId(ruleId);

        // 构建转换报告
        args.setBuildConvReport(true);
        args.getClearEntrys().addAll(opParameter.getClearEntrys());
        args.getCustomParams().putAll(opParameter.getCustomParams());
        // 设置操作数据
        args.setOpInfo(opParameter.getOpInfo());
        Boolean wholeConvert = (Boolean) this.getModel().getValue(KEY_WHOLECONVERT);
        // String.valueOf turns an unset checkbox into the text "null" rather than "false".
        args.addCustomParam("botp_pushByBill", String.valueOf(wholeConvert));

        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        // Success needs at least one cached target page. The target data is loaded through a
        // reference provider so that referenced fields are filled for the target bill type.
        if (result.isSuccess() && result.getCachePageIds().size() != 0) {
            IBillView billView = (IBillView) this.getView().getView(opParameter.getTargetBillPageId());
            IRefrencedataProvider refProvider = new IRefrencedataProvider() {

                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                    BusinessDataReader.loadRefence(dataEntitys, type);
                }
            };
            List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider,
                    (BillEntityType) billView.getModel().getDataEntityType());
            // The release plugin is registered before the first loaded target object is pushed
            // into the existing bill model, which replaces its current data.
            addReleaseSourceDataMutexPlugin(billView, result);

            ((IBillModel) billView.getModel()).push(dataEntitys.get(0));

            // 处理附件，将上游单附件信息添加到下游缓存中
            bindDrawAttachments(billView, result.getBillAttachmentPanelInfos());
            // The target view is refreshed and its actions sent to the client before this dialog
            // closes; the result's cached data is released only after that.
            billView.updateView();
            this.getView().sendFormAction(billView);
            this.getView().close();
            result.release(refProvider, (BillEntityType) billView.getModel().getDataEntityType());
        } else {
            Push.showReport(this.getView(), args, result);
        }
    }

    /**
     * Uses only the first entry of the per-bill attachment map. The attachments are converted into
     * per-panel temp-cache lists, merged with what the page cache already holds, de-duplicated,
     * and written back as JSON under a key built from the target page id.
     */
    private void bindDrawAttachments(IBillView billView,
            Map<Object, Map<String/*attachment field key*/, List<AttachmentItemInfo>>> billAttachmentPanelInfos) {
        if (billAttachmentPanelInfos == null || billAttachmentPanelInfos.size() == 0) {
            return;
        }
        Map<String, List<Map<String, Object>>> attachmentMap = AttachmentPanelConvertHelper
                .convertBillAttachmentInfosToBillAttachmentInfoMaps(
                        billAttachmentPanelInfos.values().iterator().next());

        // Each panel's list is replaced by its temp-cache form before the merge, so cached and new
        // entries share one shape.
        attachmentMap.replaceAll((key, value) -> AttachmentPanelConvertHelper.convertAttachmentInfoMapForTempCache(value));

        String tempAttCacheKey = "TampAttCache" + billView.getPageId();
        IPageCache cache = billView.getPageCache();
        mergeTempAttachments(cache, tempAttCacheKey, attachmentMap);
        for (Map.Entry<String, List<Map<String, Object>>> entry : attachmentMap.entrySet()) {
            // A panel found on the target view is de-duplicated against its current attachment
            // data; without a panel, the list is de-duplicated only against itself.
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
     * Merges attachments already in the page cache into attachmentMap in place. For example, cache
     * {a:[x]} and new {a:[y], b:[z]} become {a:[x, y], b:[z]}. Nothing changes when the cache
     * entry is blank.
     */
    private void mergeTempAttachments(IPageCache cache, String tempAttCacheKey,
            Map<String, List<Map<String, Object>>> attachmentMap) {
        String tempCache = cache.get(tempAttCacheKey);
        if (StringUtils.isNotBlank(tempCache)) {
            Map<String, List<Map<String, Object>>> tempCacheAttachmentMap =
                    (Map<String, List<Map<String, Object>>>) SerializationUtils.<Map>fromJsonString(tempCache,
                            Map.class);
            for (Map.Entry<String, List<Map<String, Object>>> entry : tempCacheAttachmentMap.entrySet()) {
                List<Map<String, Object>> attachs = attachmentMap.get(entry.getKey());
                List<Map<String, Object>> tempAttachs = entry.getValue();
                if (attachs == null) {
                    // A panel key found only in the cache is carried over unchanged, so earlier
                    // drawn attachments are not dropped by the write-back.
                    attachmentMap.put(entry.getKey(), tempAttachs);
                } else {
                    if (tempAttachs != null && !tempAttachs.isEmpty()) {
                        // 缓存中已有的附件放在前面
                        attachs.addAll(0, tempAttachs);
                    }
                }
            }
        }
    }

    // 添加释放源单数据锁定的插件
    private void addReleaseSourceDataMutexPlugin(IFormView billView, ConvertOperationResult drawResult) {
        // Adds the release plugin only when its class name is not already among the form config
        // plugins. The cached show parameter is refreshed so the added plugin takes effect, and
        // then the source bill ids locked by this draw are registered on the view.
        boolean exist = false;
        String plugInName = ReleaseConvertDataMutexPlugin.class.getName();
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
        ReleaseConvertDataMutexPlugin.addConvertDataMutex(billView, drawResult.getSourceEntityNumber(),
                drawResult.getDataMutexSrcBillIds());
    }

    /**
     * Builds the bill combo with a blank first item and one item per bill, then selects a default.
     * The default is an explicit default target or source bill; when neither is given, it is the
     * user's last recorded bill; failing both, it is the first bill. The rule and organization
     * combos are then filled for that bill.
     */
    private void fillBillCombo() {
        ConvertOpParameter opParameter = this.getConvertOpParamter();
        String recordBill = null;
        // The last-record lookup happens only when the caller gave neither a default target nor a
        // default source bill, so a recorded bill never overrides an explicit default.
        if ((StringUtils.isBlank(opParameter.getDefTargetBill()) && StringUtils.isBlank(opParameter.getDefSourceBill()))
                && lastBillRuleService.isEnabled()) {
            LastBillRuleRecord record = lastBillRuleService.getLastBillRuleRecord(
                    RequestContext.get().getCurrUserId(), opParameter.getEntityNumber(),
                    opParameter.getOpType() == ConvertOpType.Push ? "push" : "draw");
            recordBill = StringUtils.isNotBlank(record.getBill()) ? record.getBill() : null;
        }
        ConvertBill defTargetBill = null;
        List<ComboItem> billItems = new ArrayList<>(10);

        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        billItems.add(blankItem);

        // Counts display names so that duplicates can be told apart. For example, two bills both
        // named Order, with numbers a and b, get the captions "Order (a)" and "Order (b)".
        Map<String, Integer> entityNameCounts = new HashMap<>(opParameter.getBills().size());
        for (ConvertBill bill : opParameter.getBills()) {
            if (StringUtils.isBlank(bill.getEntityName())) {
                // A blank name is replaced on the shared ConvertBill itself, so later captions and
                // counts use the entity number.
                bill.setEntityName(bill.getEntityNumber());
            }
            Integer count = entityNameCounts.get(bill.getEntityName());
            if (count == null) {
                entityNameCounts.put(bill.getEntityName(), 1);
            } else {
                entityNameCounts.put(bill.getEntityName(), count + 1);
            }
        }
        //组装单据下拉项
        for (ConvertBill bill : opParameter.getBills()) {
            ComboItem billItem = new ComboItem();
            billItem.setValue(bill.getEntityNumber());
            // 三方转换单据的下拉值处理
            ConvertOpFormEditForThird.setComboItemValue(bill, billItem);

            // 三方转换单据的标题后缀
            String thirdCaption = ConvertOpFormEditForThird.getThirdCaption(opParameter.getBills(), bill);
            if (StringUtils.isBlank(bill.getEntityName())) {
                billItem.setCaption(new LocaleString(Lang.get().getLocale().toString(), bill.getEntityNumber() + thirdCaption));
            } else {
                if (entityNameCounts.get(bill.getEntityName()) > 1) {
                    billItem.setCaption(new LocaleString(Lang.get().getLocale().toString(), bill.getEntityName() + " (" + bill.getEntityNumber() + ")" + thirdCaption));
                } else {
                    billItem.setCaption(new LocaleString(Lang.get().getLocale().toString(), bill.getEntityName() + thirdCaption));
                }
            }
            billItems.add(billItem);

            // 设置default单据
            if (StringUtils.equalsIgnoreCase(bill.getEntityNumber(), opParameter.getDefTargetBill())
                    || StringUtils.equalsIgnoreCase(bill.getEntityNumber(), opParameter.getDefSourceBill())) {
                defTargetBill = bill;
            }
            // A match later in the list replaces an earlier one, so the last matching bill becomes
            // the default.
            if (recordBill != null) {
                if (StringUtils.equalsIgnoreCase(bill.getEntityNumber(), recordBill)) {
                    defTargetBill = bill;
                }
            }
        }

        // 配置单据下拉框，未指定默认单据时取第一项
        ComboEdit billEditor = (ComboEdit) this.getView().getControl(KEY_FBILL);
        billEditor.setComboItems(billItems);
        
        // With no bills, fbill is left unset and both fill calls receive null, which makes them
        // look up the current bill from the model.
        if (opParameter.getBills().size() > 0) {
            if (defTargetBill == null) {
                // 没有默认单据时取第一项
                defTargetBill = opParameter.getBills().get(0);
            }
            this.getModel().setValue(KEY_FBILL, defTargetBill.getEntityNumber());
        }

        fillRuleCombo(defTargetBill);
        fillOrgCombo(defTargetBill);
    }

    private void fillRuleCombo(ConvertBill bill) {
        ConvertBill currBill = bill;
        if (currBill == null) {
            currBill = this.getCurrConvertBill();
        }

        boolean isPush = false;
        if (opParameter.getOpType() == ConvertOpType.Push || opParameter.getOpType() == ConvertOpType.SpecPush) {
            isPush = true;
        }

        List<ComboItem> ruleItems = new ArrayList<>();
        String defRuleId = "";
        boolean isDefTargetBill = false;

        if (isPush) {
            ComboItem blankItem = new ComboItem();
            blankItem.setValue("@all");
            blankItem.setCaption(new LocaleString(ResManager.loadKDString("自动匹配规则", "ConvertOpFormEdit_3", BOS_FORM_BUSINESS, new Object[] {})));
            ruleItems.add(blankItem);

            if (currBill != null) {
                isDefTargetBill = StringUtils.equalsIgnoreCase(currBill.getEntityNumber(),
                        opParameter.getDefTargetBill());
            }
        }

        if (opParameter.getOpType() == ConvertOpType.Draw && currBill != null) {
            isDefTargetBill = StringUtils.equalsIgnoreCase(currBill.getEntityNumber(), opParameter.getDefSourceBill());
        }

        if (currBill != null) {
            for (ConvertOpRule rule : currBill.getRules()) {
                // In push, rules that are not visible are hidden. In draw, a rule is hidden when
                // its visibility is controlled and draw is not allowed, or when it is neither
                // visible nor controlled. For example, a draw rule with visible false, controlled
                // true and draw-visible true is shown.
                if (!((!rule.isVisibled() && isPush) //下推时不显示不可见的规则
                        || (rule.isVisibledCtrl() && !rule.isDrawVisibled() && !isPush) //选单时不显示不可选单的规则
                        || (!rule.isVisibled() && !rule.isVisibledCtrl() && !isPush))) { //选单时不显示未单独控制且不可见的规则
                    ComboItem ruleItem = new ComboItem();
                    ruleItem.setValue(rule.getRuleId());
                    ruleItem.setCaption(new LocaleString(rule.getRuleName()));
                    ruleItems.add(ruleItem);

                    // 设置default rule
                    if (isDefTargetBill
                            && StringUtils.equalsIgnoreCase(rule.getRuleId(), opParameter.getDefRuleId())) {
                        defRuleId = rule.getRuleId();
                    }
                }
            }
        }

        ComboEdit billEditor = (ComboEdit) this.getView().getControl(KEY_FRULE);
        billEditor.setComboItems(ruleItems);
        // This can only happen in draw, because push mode has already added the "@all" item.
        if (ruleItems.size() == 0) {
            // 没有可选规则时清空
            this.getModel().setValue(KEY_FRULE, "");
        } else {
            // Without a matching default, the first item becomes the fallback and the default-rule
            // flag is cleared, which allows the last-used lookup below.
            if (StringUtils.isBlank(defRuleId)) {
                defRuleId = ruleItems.get(0).getValue();
                opParameter.setDefRuleIdPara("");
            }
            // 取该单据上次使用的规则
            if (StringUtils.isBlank(opParameter.getDefRuleIdPara()) && lastBillRuleService.isEnabled()) {
                LastBillRuleRecord record = lastBillRuleService.getLastBillRuleRecord(
                        RequestContext.get().getCurrUserId(), opParameter.getEntityNumber(),
                        opParameter.getOpType() == ConvertOpType.Push ? "push" : "draw");
                String fbill = (String) this.getModel().getValue(KEY_FBILL);
                // The recorded rule is used only when it is non-blank and was saved for the bill
                // now in fbill; otherwise the fallback rule is set.
                this.getModel().setValue(KEY_FRULE, StringUtils.isNotBlank(record.getRule()) && 
                        StringUtils.equalsIgnoreCase(fbill, record.getBill()) ? 
                                record.getRule() : defRuleId);
            } else {
                this.getModel().setValue(KEY_FRULE, defRuleId);
            }
        }
    }

    /**
     * Fills the target-organization combo only for Push; any other op type, or no current bill,
     * hides it. The combo is shown only when the service succeeds, reports a main org, asks for
     * the combo and returns at least one org id.
     */
    private void fillOrgCombo(ConvertBill bill) {
        ConvertBill currBill = bill;
        if (currBill == null) {
            currBill = this.getCurrConvertBill();
        }

        if (currBill == null) {
            this.getView().setVisible(Boolean.valueOf(false), new String[] { KEY_FRELATIONORG });
            return;
        }

        ConvertOpParameter opParameter = this.getConvertOpParamter();
        List<Long> orgIds = new ArrayList<>();
        // 填充下推选择组织
        if (opParameter.getOpType() == ConvertOpType.Push) {
            String targetEntityNumber = currBill.getEntityNumber();
            String ruleId = (String) this.getModel().getValue(KEY_FRULE);

            GetTargetOptionalOrgsArgs args = new GetTargetOptionalOrgsArgs();
            args.setAppId(opParameter.getAppId());
            args.setSourceEntityNumber(opParameter.getEntityNumber());
            args.setTargetEntityNumber(targetEntityNumber);
            // 传入全部规则，选择了具体规则时再指定规则
            for (ConvertOpRule rule : currBill.getRules()) {
                args.getRuleIds().add(rule.getRuleId());
            }
            // With "@all" selected, no single rule is set and the service works from all the rule
            // ids added above.
            if (!"@all".equals(ruleId)) {
                args.setRuleId(ruleId);
            }
            args.setSelectedRows(opParameter.getSelectedRows());

            // 三方转换单据的参数处理
            ConvertOpFormEditForThird convertOpFormEditForThird = new ConvertOpFormEditForThird(this);
            convertOpFormEditForThird.setThirdPushOrgsArgs(args, currBill);

            GetTargetOptionalOrgsResult orgsResult = ConvertServiceHelper.getTargetOptionalOrgs(args);
            if (orgsResult.isSuccess() && orgsResult.isHasMainOrg()) {
                if (!orgsResult.isShowTargetOrgCombo()) {
                    this.getView().setVisible(Boolean.valueOf(false), new String[] { KEY_FRELATIONORG });
                } else {
                    orgIds.addAll(orgsResult.getOrgIds());
                }
            } else {
                this.getView().setVisible(Boolean.valueOf(false), new String[] { KEY_FRELATIONORG });
            }

            List<ComboItem> orgItems = new ArrayList<>();
            String comboDisplay = ResManager.loadKDString("自动计算", "ConvertOpFormEdit_4", BOS_FORM_BUSINESS, new Object[] {});
            // The auto-calculate item with value "0" is always first and is selected;
            // buildPushArgs treats "0" as no default org.
            ComboItem blankItem = new ComboItem(new LocaleString(comboDisplay), "0");
            orgItems.add(blankItem);
            if (orgIds.isEmpty()) {
                this.getView().setVisible(Boolean.valueOf(false), new String[] { KEY_FRELATIONORG });
            } else {
                this.getView().setVisible(Boolean.valueOf(true), new String[] { KEY_FRELATIONORG });
                Object[] arrOrgIds;
                // At most ten org ids are loaded. For example, 15 returned ids give a combo of the
                // auto item plus the first 10 orgs.
                if (orgIds.size() > 10) {
                    // 如果超过10，只取前10
                    arrOrgIds = new Object[10];
                    for (int i = 0; i < 10; i++) {
                        arrOrgIds[i] = orgIds.get(i);
                    }
                } else {
                    arrOrgIds = orgIds.toArray();
                }
                // Only the name field of bos_org is loaded, which is all the captions need.
                DynamicObjectType orgMainType = EntityMetadataCache.getSubDataEntityType("bos_org", Arrays.asList("name"));
                Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(arrOrgIds, orgMainType);

                for (Map.Entry<Object, DynamicObject> orgItem : orgs.entrySet()) {
                    ComboItem ruleItem = new ComboItem();
                    ruleItem.setValue(orgItem.getKey().toString());
                    ruleItem.setCaption(new LocaleString(orgItem.getValue().get("name").toString()));

                    orgItems.add(ruleItem);
                }
            }

            ComboEdit billEditor = (ComboEdit) this.getView().getControl(KEY_FRELATIONORG);
            billEditor.setComboItems(orgItems);
            if (orgItems.size() == 0) {
                this.getModel().setValue(KEY_FRELATIONORG, "");
            } else {
                // 默认选中自动计算
                this.getModel().setValue(KEY_FRELATIONORG, blankItem.getValue());
            }
        } else {
            this.getView().setVisible(Boolean.valueOf(false), new String[] { KEY_FRELATIONORG });
        }
    }

    /**
     * Returns the first bill whose entity number equals fbill exactly, or that the three-party
     * helper matches to it. It returns null when fbill is blank or nothing matches.
     */
    private ConvertBill getCurrConvertBill() {
        ConvertBill currBill = null;
        ConvertOpParameter opParameter = this.getConvertOpParamter();
        String fldValue = (String) this.getModel().getValue(KEY_FBILL);
        if (opParameter == null || StringUtils.isBlank(fldValue)) {
            return null;
        }

        for (ConvertBill convertBill : opParameter.getBills()) {
            if (StringUtils.equals(fldValue, convertBill.getEntityNumber())) {
                currBill = convertBill;
                break;
            }
            //如果是三方转换单据
            if (ConvertOpFormEditForThird.isCurrConvertBill(fldValue, convertBill)) {
                currBill = convertBill;
                break;
            }
        }

        return currBill;
    }

    /**
     * Parses the op parameter once from the "opparam" custom param; when that is absent, it
     * creates an empty Push parameter. A separate "opinfo" param replaces its OpInfo. The object
     * is cached in the field, so later calls neither re-parse nor re-apply opinfo.
     */
    private ConvertOpParameter getConvertOpParamter() {
        if (opParameter == null) {
            String opParamJson = (String) this.getView().getFormShowParameter().getCustomParam(CustParam_OpParam);
            if (StringUtils.isNotBlank(opParamJson)) {
                opParameter = SerializationUtils.<ConvertOpParameter> fromJsonString(opParamJson,
                        ConvertOpParameter.class);
            } else {
                opParameter = new ConvertOpParameter();
                opParameter.setOpType(ConvertOpType.Push);
            }
            // 前台单独传递的OpInfo
            String opInfoJson = (String) this.getView().getFormShowParameter().getCustomParam("opinfo");
            if (StringUtils.isNotBlank(opInfoJson)) {
                OpInfo opInfo = SerializationUtils.<OpInfo> fromJsonString(opInfoJson, OpInfo.class);
                opParameter.setOpInfo(opInfo);
            }
        }
        return opParameter;
    }

}

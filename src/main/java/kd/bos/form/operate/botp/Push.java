/*
 * Converts ("pushes") selected source records, either the rows picked in a list or the single
 * saved bill open in a form, into target documents through configured conversion rules.
 * beforeInvokeOperation rejects an unsaved bill, creates the third-party push helper, and builds a
 * ConvertOpParameter holding the target bills, the rules each may use, and the selected rows.
 * invokeOperation then either opens a rule-selection form with that parameter serialized, or calls
 * ConvertServiceHelper.push directly. The push result goes to one of three places: one target
 * bill, a multi-result form, or a report. Rules are batch-loaded and reduced to enabled ones. When
 * any of them maps bill types, they are also checked against the source bill types.
 */
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.BillTypeMapParser;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertResultMutex;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.ConvertRuleKeyPair;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.OpInfo;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Keeps state between the operation phases. initialize fills the def* and flag fields,
 * beforeInvokeOperation fills opParameter and thirdPushManage, and invokeOperation and doPush read
 * both.
 */
public class Push extends DefaultDynamicFormOperate {
   /**
    * Sentinel rule id meaning that no single rule is fixed. A blank "ruleid" parameter becomes
    * this value, and doPush then leaves the push rule id unset.
    */
   public static final String AllRule = "@all";
   private MainEntityType srcMainType;
   private ConvertOpParameter opParameter;
   /**
    * When true, doPush runs without showing the selection form. It also makes rules that are not
    * visible eligible in filterRules and filterBillType.
    */
   private boolean hidePushForm = false;
   /**
    * Target entity number used as the push target by doPush. It also picks which loaded bill
    * supplies rule ids.
    */
   private String defTargetBill = "";
   private String defRuleId = "";
   private String defRuleIdPara = "";
   private boolean hasNewRight = false;
   private boolean mustSelectRule = false;
   private static final String BOS_FORM_BUSINESS = "bos-botp-business";
   /**
    * Created in beforeInvokeOperation before buildParameter. loadTargetBills dereferences it, so
    * buildParameter must not run before that.
    */
   private ThirdPushManage thirdPushManage = null;
   private static final Log LOG = LogFactory.getLog(Push.class);

   /**
    * Reads optional settings from the "parameter" map in the order shown. Values are cast
    * directly, so each must be the Boolean or String type its cast expects.
    */
   public void initialize(Map<String, Object> initParams) {
      super.initialize(initParams);
      Map<String, Object> parameters = (Map)initParams.get("parameter");
      if (parameters != null) {
         if (parameters.containsKey("hidepushform")) {
            this.hidePushForm = (Boolean)parameters.get("hidepushform");
         }

         if (parameters.containsKey("targetbill")) {
            this.defTargetBill = (String)parameters.get("targetbill");
            // Checked after "hidepushform", so a blank target overrides it. For example,
            // {hidepushform: true, targetbill: ""} still shows the form, because a direct push
            // needs a target entity.
            if (StringUtils.isBlank(this.defTargetBill)) {
               this.hidePushForm = false;
            }
         }

         if (parameters.containsKey("ruleid")) {
            this.defRuleId = (String)parameters.get("ruleid");
            this.defRuleIdPara = (String)parameters.get("ruleid");
            // The raw value is already stored in defRuleIdPara, so only defRuleId becomes the
            // sentinel.
            if (StringUtils.isBlank(this.defRuleId)) {
               this.defRuleId = "@all";
            }
         }

         if (parameters.containsKey("ishasright")) {
            this.hasNewRight = (Boolean)parameters.get("ishasright");
         }

         if (parameters.containsKey("mustselectrule")) {
            this.mustSelectRule = (Boolean)parameters.get("mustselectrule");
         }
      }

   }

   /**
    * Loads the source entity metadata once per operate instance and caches it in srcMainType.
    */
   public MainEntityType getSrcMainType() {
      if (this.srcMainType == null) {
         this.srcMainType = EntityMetadataCache.getDataEntityType(this.getEntityId());
      }

      return this.srcMainType;
   }

   /**
    * Returns false to stop the operation. Each failure shows a tip before returning.
    */
   protected boolean beforeInvokeOperation(OperationResult result) {
      if (!super.beforeInvokeOperation(result)) {
         return false;
      } else {
         if (this.getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel)this.getView().getModel();
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            // A bill whose primary key is null, blank or "0" has not been saved yet and cannot be
            // a push source.
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
               this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "Push_0", "bos-botp-business", new Object[0]));
               return false;
            }
         }

         // The third-party parameters must be set before buildParameter, because loadTargetBills
         // asks this helper for extra bills and rule keys.
         this.thirdPushManage = new ThirdPushManage(this);
         this.thirdPushManage.setThirdPushParams();
         this.opParameter = this.buildParameter();
         // An empty bill list means that no enabled rule survived filtering for any target.
         if (this.opParameter.getBills().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有找到正常启用的转换路线。", "Push_1", "bos-botp-business", new Object[0]));
            return false;
         } else {
            return true;
         }
      }
   }

   protected OperationResult invokeOperation() {
      // Every branch returns null. Null or empty selected rows only produce a tip.
      if (this.opParameter.getSelectedRows() != null && this.opParameter.getSelectedRows().size() != 0) {
         if (!this.hidePushForm) {
            this.showPushForm();
            return null;
         } else {
            this.doPush();
            return null;
         }
      } else {
         this.getView().showTipNotification(ResManager.loadKDString("未选择需要下推的数据", "Push_2", "bos-botp-business", new Object[0]));
         return null;
      }
   }

   /**
    * Overridden with an empty body, so no work follows the operation here.
    */
   protected void afterInvokeOperation(OperationResult result) {
   }

   /**
    * Assembles everything the selection form or doPush needs: op type, app id, source entity,
    * target bills with their rules, selected rows, the defaults from initialize, and the option
    * variables.
    */
   protected ConvertOpParameter buildParameter() {
      ConvertOpParameter opParameter = new ConvertOpParameter();
      opParameter.setOpType(ConvertOpType.Push);
      // Set only when the option variable is non-blank. doPush then falls back to the form show
      // parameter's check-right app id.
      String appId = this.getOption().getVariableValue("checkRightAppId", "");
      if (StringUtils.isNotBlank(appId)) {
         opParameter.setAppId(appId);
      }

      String entityNumber = this.getEntityId();
      opParameter.setEntityNumber(entityNumber);

      // loadTargetBills can return its input unchanged when that input is null or empty, hence the
      // null check.
      List<ConvertBill> bills = this.loadTargetBills();
      if (bills != null) {
         opParameter.getBills().addAll(bills);
      }

      ListSelectedRow row;
      // A list view supplies its own selection. A bill view gets a one-row collection built from
      // the model's primary key, flagged by whether that key is a LongProp.
      if (this.getView() instanceof IListView) {
         IListView listView = (IListView)this.getView();
         opParameter.setSelectedRows(listView.getSelectedRows());
      } else if (this.getView() instanceof IBillView) {
         IBillView billView = (IBillView)this.getView();
         IBillModel billModel = (IBillModel)billView.getModel();
         row = new ListSelectedRow(billModel.getPKValue(), billModel.getDataEntityType().getPrimaryKey() instanceof LongProp);
         this.getAndSetBillNo(billModel, row);
         opParameter.setSelectedRows(new ListSelectedRowCollection());
         opParameter.getSelectedRows().add(row);
         // Only the single-bill path sets botp_isstrict to "false". The option variables copied
         // later can overwrite it.
         opParameter.getCustomParams().put("botp_isstrict", String.valueOf(false));
      }

      opParameter.setDefTargetBill(this.defTargetBill);
      opParameter.setDefRuleId(this.defRuleId);
      opParameter.setHasRight(this.hasNewRight);
      opParameter.setMustSelectRule(this.mustSelectRule);
      opParameter.setDefRuleIdPara(this.defRuleIdPara);
      // Copied last, so any option variable with the same key replaces a value put earlier, such
      // as botp_isstrict.
      if (this.getOption() != null) {
         opParameter.getCustomParams().putAll(this.getOption().getVariables());
      }

      opParameter.setOpInfo(this.getOpInfo());
      return opParameter;
   }

   /**
    * Sets the row's bill number only when the entity is a BillEntityType with a bill-number field
    * configured and the model holds a non-empty value for that field.
    */
   private void getAndSetBillNo(IBillModel billModel, ListSelectedRow row) {
      MainEntityType entityType = billModel.getDataEntityType();
      if (entityType instanceof BillEntityType) {
         BillEntityType billEntityType = (BillEntityType)entityType;
         if (!StringUtils.isEmpty(billEntityType.getBillNo())) {
            String billNoValue = (String)billModel.getValue(billEntityType.getBillNo());
            if (!StringUtils.isEmpty(billNoValue)) {
               row.setBillNo(billNoValue);
            }
         }
      }
   }

   /**
    * Opens the conversion form, modal on desktop and floating on mobile. The op info and the
    * serialized ConvertOpParameter are passed as the "opinfo" and "opparam" custom parameters.
    */
   private void showPushForm() {
      String opParameterJson = SerializationUtils.toJsonString(this.opParameter);

      FormShowParameter showParameter;
      // Mobile detection here tests the concrete MobileBillView and MobileListView classes, not
      // the IMobileView interface used by isMobileView.
      if (!(this.getView() instanceof MobileBillView) && !(this.getView() instanceof MobileListView)) {
         showParameter = new FormShowParameter();
         showParameter.setFormId("botp_convertop");
         showParameter.getOpenStyle().setShowType(ShowType.Modal);
      } else {
         showParameter = new MobileFormShowParameter();
         showParameter.setFormId("botp_convertop_mobile");
         showParameter.getOpenStyle().setShowType(ShowType.Floating);
      }

      showParameter.getCustomParams().put("opinfo", SerializationUtils.toJsonString(this.getOpInfo()));
      showParameter.getCustomParams().put("opparam", opParameterJson);
      this.thirdPushManage.setThirdPushParams(showParameter);
      showParameter.setCaption(ResManager.loadKDString("下推", "Push_4", "bos-botp-business", new Object[0]));
      this.getView().showForm(showParameter);
   }

   /**
    * Builds a new OpInfo from this operation's key, name and type on each call.
    */
   private OpInfo getOpInfo() {
      OpInfo opInfo = new OpInfo();
      opInfo.setOpKey(this.getOperateKey());
      opInfo.setOpName(this.getOperateName());
      opInfo.setOpType(this.getType());
      return opInfo;
   }

   /**
    * Pushes straight into defTargetBill without user interaction, then routes the result to the
    * matching display.
    */
   private void doPush() {
      PushArgs pushArgs = PushArgsFactory.newInstances();
      // An app id taken from the option variable wins over the one on the view's show parameter.
      if (StringUtils.isNotBlank(this.opParameter.getAppId())) {
         pushArgs.setAppId(this.opParameter.getAppId());
      } else {
         pushArgs.setAppId(this.getView().getFormShowParameter().getCheckRightAppId());
      }

      pushArgs.setHasRight(this.opParameter.isHasRight());
      // Requests source-data mutex handling only on non-mobile views.
      if (!isMobileView(this.getView())) {
         pushArgs.addCustomParam("botp_requiredatamutex", String.valueOf(true));
      }

      pushArgs.setSourceEntityNumber(this.opParameter.getEntityNumber());
      pushArgs.setTargetEntityNumber(this.defTargetBill);
      pushArgs.setAutoSave(true);
      // Takes the rule ids of the first bill whose entity number matches defTargetBill
      // case-insensitively. With a hidden form and a non-blank target, loadTargetBills holds only
      // that one target bill.
      for (ConvertBill bill : this.opParameter.getBills()) {
         if (StringUtils.equalsIgnoreCase(this.defTargetBill, bill.getEntityNumber())) {
            for (ConvertOpRule rule : bill.getRules()) {
               pushArgs.getRuleIds().add(rule.getRuleId());
            }
            break;
         }
      }

      if (!"@all".equals(this.defRuleId)) {
         pushArgs.setRuleId(this.defRuleId);
      }

      pushArgs.setSelectedRows(this.opParameter.getSelectedRows());
      pushArgs.setBuildConvReport(true);
      // Copied after addCustomParam above, so an option variable named botp_requiredatamutex would
      // replace that value.
      pushArgs.getCustomParams().putAll(this.opParameter.getCustomParams());
      pushArgs.setOpInfo(this.getOpInfo());
      addPushByBillOption(this.getView(), pushArgs);
      ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
      // Counts unsaved cache pages plus saved target ids. With exactly one, that bill opens. With
      // more than one, the multi-result form opens. For example, 0 pages and 3 ids gives a total
      // of 3. Failure or a total of 0 shows the report.
      if (convertResult.isSuccess() && convertResult.getCachePageIds().size() + convertResult.getTargetBillIds().size() != 0) {
         if (convertResult.getCachePageIds().size() + convertResult.getTargetBillIds().size() == 1) {
            showTargetBill(this.getView(), pushArgs, convertResult, false);
         } else {
            showMultiTargetBills(this.getView(), pushArgs, convertResult, false);
         }
      } else {
         showReport(this.getView(), pushArgs, convertResult);
      }
   }

   /**
    * Sets botp_pushByBill to "true" only for a list view whose user option merges rows. The cast
    * expects a list view's show parameter to be a ListShowParameter.
    */
   public static void addPushByBillOption(IFormView view, AbstractConvertServiceArgs args) {
      if (view instanceof IListView) {
         ListShowParameter showParameter = (ListShowParameter)view.getFormShowParameter();
         if (showParameter.getListUserOption() != null && showParameter.getListUserOption().isMergeRow()) {
            args.addCustomParam("botp_pushByBill", String.valueOf(true));
         }
      }

   }

   /**
    * Opens the single resulting target in a new main tab on desktop, or floating on mobile.
    * Basedata targets use a base show parameter.
    */
   public static void showTargetBill(IFormView view, PushArgs pushArgs, ConvertOperationResult convertResult, boolean showReport) {
      MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
      boolean isBasedata = mainType instanceof BasedataEntityType;
      BillShowParameter showParameter;
      if (isMobileView(view)) {
         MobileBillShowParameter mShowParameter = null;
         if (isBasedata) {
            mShowParameter = new MobileBaseShowParameter();
         } else {
            mShowParameter = new MobileBillShowParameter();
         }

         // Prefers the mobile form id reported in the result. Otherwise the id is derived, so a
         // target "abc" opens "abc_mob".
         if (StringUtils.isNotBlank(convertResult.getTargetMobFormId())) {
            mShowParameter.setFormId(convertResult.getTargetMobFormId());
         } else {
            mShowParameter.setFormId(pushArgs.getTargetEntityNumber() + "_mob");
         }

         mShowParameter.getOpenStyle().setShowType(ShowType.Floating);
         showParameter = (BillShowParameter)mShowParameter;
      } else {
         if (isBasedata) {
            showParameter = new BaseShowParameter();
         } else {
            showParameter = new BillShowParameter();
         }

         showParameter.setFormId(convertResult.loadTargetLayoutFormId());
         showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      }

      // With no saved id, the unsaved bill is opened in ADDNEW status from the first cache page.
      // Otherwise the first saved id is opened in EDIT. Callers pass results holding at least one
      // of the two.
      if (convertResult.getTargetBillIds().isEmpty()) {
         showParameter.setStatus(OperationStatus.ADDNEW);
         showParameter.setCachePageId(convertResult.getCachePageIds().get(0));
      } else {
         showParameter.setStatus(OperationStatus.EDIT);
         showParameter.setPkId(convertResult.getTargetBillIds().iterator().next());
      }

      showParameter.setHasRight(true);
      showParameter.getCustomParams().put("isIgnoreLicense", true);
      showParameter.getCustomParams().put("botptag_of_datasource", String.valueOf(true));
      showParameter.addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");
      showParameter.getCustomParams().put("showreport", String.valueOf(showReport));
      if (StringUtils.isNotBlank(pushArgs.getAppId())) {
         showParameter.getCustomParams().put("checkRightAppId", pushArgs.getAppId());
      }

      // Stores the full result and a simplified copy in the calling view's page cache, under fixed
      // keys.
      IPageCache pageCache = view.getService(IPageCache.class);
      String resultJson = SerializationUtils.toJsonString(convertResult);
      pageCache.put("ConvertOperationResult", resultJson);
      // Packs the source entity number and the data-mutex source bill ids into a serialized mutex
      // message for the opened form.
      Set<String> srcBillIds = new HashSet(convertResult.getDataMutexSrcBillIds());
      ConvertResultMutex convertResultMutex = new ConvertResultMutex(convertResult.getSourceEntityNumber(), srcBillIds);
      showParameter.getCustomParams().put("botp_mutex_message", SerializationUtils.toJsonString(convertResultMutex));
      String simpleResultJson = SerializationUtils.toJsonString(convertResult.createSimpleConvertOperationResult());
      pageCache.put("ConvertOperationResult_Simple", simpleResultJson);
      view.showForm(showParameter);
   }

   /**
    * Same as the five-argument form with no extra custom parameters.
    */
   public static void showMultiTargetBills(IFormView view, PushArgs pushArgs, ConvertOperationResult convertResult, boolean showReport) {
      showMultiTargetBills(view, pushArgs, convertResult, showReport, (Map)null);
   }

   /**
    * Shows the conversion-result list for several targets. The full and simplified results are
    * cached in the caller's page cache, as in showTargetBill.
    */
   public static void showMultiTargetBills(IFormView view, PushArgs pushArgs, ConvertOperationResult convertResult, boolean showReport, Map<String, Object> customParams) {
      FormShowParameter showParameter;
      if (view instanceof IMobileView) {
         showParameter = new MobileFormShowParameter();
         showParameter.setFormId("botp_mobile_convertresult");
         showParameter.getOpenStyle().setShowType(ShowType.Floating);
      } else {
         showParameter = new FormShowParameter();
         showParameter.setFormId("botp_convertresult");
         showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      }

      // The target form's configured app id is passed as ServiceAppId.
      showParameter.getCustomParams().put("ServiceAppId", getAppNumber(pushArgs.getTargetEntityNumber()));
      IPageCache pageCache = view.getService(IPageCache.class);
      String resultJson = SerializationUtils.toJsonString(convertResult);
      pageCache.put("ConvertOperationResult", resultJson);
      String simpleResultJson = SerializationUtils.toJsonString(convertResult.createSimpleConvertOperationResult());
      pageCache.put("ConvertOperationResult_Simple", simpleResultJson);
      showParameter.getCustomParams().put("targetentitynumber", pushArgs.getTargetEntityNumber());
      showParameter.getCustomParams().put("showreport", String.valueOf(showReport));
      // Extra parameters are added last, so they can replace targetentitynumber or showreport.
      if (customParams != null && !customParams.isEmpty()) {
         showParameter.getCustomParams().putAll(customParams);
      }

      view.showForm(showParameter);
   }

   private static String getAppNumber(String entityNumber) {
      return FormMetadataCache.getFormConfig(entityNumber).getAppId();
   }

   /**
    * With no per-bill reports, only the overall message is shown. Otherwise mobile shows one
    * failure message, and desktop opens a modal 850x410 report form.
    */
   public static void showReport(IFormView view, AbstractConvertServiceArgs convertArgs, ConvertOperationResult convertResult) {
      if (convertResult.getBillReports().isEmpty()) {
         view.showErrorNotification(convertResult.getMessage());
      } else if (isMobileView(view)) {
         showMobileReport(view, convertArgs, convertResult);
      } else {
         String resultJson = SerializationUtils.toJsonString(convertResult);
         IPageCache pageCache = view.getService(IPageCache.class);
         pageCache.put("ConvertOperationResult", resultJson);
         FormShowParameter showParameter = new FormShowParameter();
         showParameter.setFormId("botp_convertreport");
         showParameter.getOpenStyle().setShowType(ShowType.Modal);
         showParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
         showParameter.getOpenStyle().getInlineStyleCss().setHeight("410px");
         showParameter.getOpenStyle().getInlineStyleCss().setWidth("850px");
         showParameter.setShowTitle(true);
         // Passes this view's page id, where the result was just cached under
         // "ConvertOperationResult", together with a flag to release that result.
         showParameter.getCustomParams().put("convertresultpageid", view.getPageId());
         showParameter.getCustomParams().put("targetentitynumber", convertArgs.getTargetEntityNumber());
         showParameter.getCustomParams().put("releaseresult", String.valueOf(true));
         view.showForm(showParameter);
      }
   }

   /**
    * Picks one message in this priority: the first bill's first failure message, then its first
    * linked-row failure, then the result's overall message.
    */
   private static void showMobileReport(IFormView view, AbstractConvertServiceArgs convertArgs, ConvertOperationResult convertResult) {
      String failMessage = convertResult.getMessage();
      if (!convertResult.getBillReports().isEmpty()) {
         SourceBillReport billReport = convertResult.getBillReports().get(0);
         if (!billReport.getFailMessages().isEmpty()) {
            failMessage = billReport.getFailMessages().get(0);
         } else if (!billReport.getLinkEntityRowReports().isEmpty()) {
            failMessage = billReport.getLinkEntityRowReports().get(0).getFailMessage();
         }
      }

      view.showErrorNotification(failMessage);
   }

   /**
    * Any view implementing IMobileView counts as mobile here.
    */
   public static boolean isMobileView(IFormView view) {
      return view instanceof IMobileView;
   }

   /**
    * Returns only the target bills that have at least one usable rule, with those rules appended
    * to each bill. For a direct push to a named target, a single ConvertBill is built without
    * loading the configured list.
    */
   private List<ConvertBill> loadTargetBills() {
      List<ConvertBill> list = new ArrayList(10);
      String sourceEntityNumber = this.getEntityId();
      List<ConvertBill> bills = null;
      if (this.hidePushForm && StringUtils.isNotBlank(this.defTargetBill)) {
         bills = new ArrayList();
         ConvertBill targetBill = new ConvertBill();
         targetBill.setEntityNumber(this.defTargetBill);
         bills.add(targetBill);
      } else {
         bills = ConvertMetaServiceHelper.loadConvertBills(sourceEntityNumber, ConvertOpType.Push);
      }

      // The third-party helper may add bills. Those bills take their rule key and source bill
      // types from the helper rather than this entity.
      bills = this.thirdPushManage.addThirdConvertBills(bills);
      if (CollectionUtils.isEmpty(bills)) {
         return bills;
      } else {
         List<ConvertRuleKeyPair> crKeys = new ArrayList(bills.size());
         Iterator keyBillIterator = bills.iterator();

         while(keyBillIterator.hasNext()) {
            ConvertBill bill = (ConvertBill)keyBillIterator.next();
            ConvertRuleKeyPair crKey = null;
            if (bill.getThirdPush()) {
               crKey = this.thirdPushManage.getThirdConvertRuleKeyPair(bill);
            } else {
               crKey = new ConvertRuleKeyPair(this.getEntityId(), bill.getEntityNumber());
            }

            crKeys.add(crKey);
         }

         // Loads the rules for every source-target pair in one batch, so that each bill's lookup
         // in filterRules is a map read.
         Map<ConvertRuleKeyPair, List<ConvertRuleElement>> allRules = ConvertRuleCache.batchLoadRules(crKeys);
         // Computed once and shared by all non-third-party bills.
         Set<Long> srcBillTypeIds = this.getSrcBillTypeIds();
         Iterator ruleBillIterator = bills.iterator();

         while(ruleBillIterator.hasNext()) {
            ConvertBill bill = (ConvertBill)ruleBillIterator.next();
            List opRules;
            if (bill.getThirdPush()) {
               opRules = this.filterRules(bill, this.thirdPushManage.getTirdSrcBillTypeIds(bill), allRules);
            } else {
               opRules = this.filterRules(bill, srcBillTypeIds, allRules);
            }

            // Bills left without an eligible rule are dropped from the result.
            if (!opRules.isEmpty()) {
               bill.getRules().addAll(opRules);
               list.add(bill);
            }
         }

         return list;
      }
   }

   /**
    * Returns the rules the user may pick for one target bill. Third-party bills use the bill's own
    * source entity number as the rule-key source.
    */
   private List<ConvertOpRule> filterRules(ConvertBill bill, Set<Long> srcBillTypeIds, Map<ConvertRuleKeyPair, List<ConvertRuleElement>> allRules) {
      List<ConvertOpRule> opRules = new ArrayList(10);
      String sourceEntityNumber = bill.getThirdPush() ? bill.getSourceEntityNumber() : this.getEntityId();
      List<ConvertRuleElement> rules = this.loadRules(sourceEntityNumber, bill.getEntityNumber(), allRules);
      if (rules.isEmpty()) {
         return opRules;
      } else {
         // bill type filtering applies once any enabled rule maps bill types
         boolean existBillTypePolicy = false;
         // The policy scan runs only when source bill types are known. Without them, every enabled
         // rule is treated as having no bill type mapping.
         if (srcBillTypeIds != null && !srcBillTypeIds.isEmpty()) {
            Iterator iterator = rules.iterator();

            // Stops at the first enabled rule whose bill type map has items. A single mapped rule
            // sends all the rules through filterBillType.
            label54:
            while(true) {
               ConvertRuleElement rule;
               do {
                  if (!iterator.hasNext()) {
                     break label54;
                  }

                  rule = (ConvertRuleElement)iterator.next();
               } while(!rule.isNormual());

               if (!rule.getBillTypeMapPolicy().getItems().isEmpty()) {
                  existBillTypePolicy = true;
                  break;
               }
            }
         }

         if (existBillTypePolicy) {
            return this.filterBillType(bill, rules, srcBillTypeIds);
         } else {
            Iterator ruleIterator = rules.iterator();

            while(ruleIterator.hasNext()) {
               ConvertRuleElement rule = (ConvertRuleElement)ruleIterator.next();
               // A rule needs to be enabled, and also visible unless the form is hidden.
               if (rule.isNormual() && (this.hidePushForm || rule.isVisibled())) {
                  ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
                  opRule.setVisibled(rule.isVisibled());
                  opRules.add(opRule);
               }
            }

            return opRules;
         }
      }
   }

   /**
    * Keeps a rule when some source bill type can reach a target bill type under its mapping. If
    * the target has no bill type field, every eligible rule is kept.
    */
   private List<ConvertOpRule> filterBillType(ConvertBill bill, List<ConvertRuleElement> rules, Set<Long> srcBillTypeIds) {
      MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(bill.getEntityNumber());
      List<ConvertOpRule> opRules = new ArrayList();
      IDataEntityProperty targetBillTypeProp = null;
      // A target bill type property exists only for a BillEntityType with a non-blank bill type
      // field.
      if (targetMainType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType)targetMainType).getBillType())) {
         targetBillTypeProp = targetMainType.findProperty(((BillEntityType)targetMainType).getBillType());
      }

      Map<Object, DynamicObject> objMap = null;
      DynamicObject[] targetBillTypeObjs = null;
      if (targetBillTypeProp != null) {
         // Loads the target's bill type records, used as the candidate set for the parser.
         objMap = this.loadTargetBillTypeObjs(targetMainType.getName());
         targetBillTypeObjs = objMap.values().toArray(new DynamicObject[0]);
      }

      // One parser is reused for every rule and source type, and its outputs are read right after
      // each tryGetTargetBillTypeIds call.
      BillTypeMapParser parser = new BillTypeMapParser();
      Iterator ruleIterator = rules.iterator();

      while(true) {
         ConvertRuleElement rule;
         do {
            do {
               if (!ruleIterator.hasNext()) {
                  return opRules;
               }

               rule = (ConvertRuleElement)ruleIterator.next();
            } while(!rule.isNormual());
         } while(!this.hidePushForm && !rule.isVisibled());

         boolean enabled = false;
         ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
         opRule.setVisibled(rule.isVisibled());
         if (!srcBillTypeIds.isEmpty() && targetBillTypeProp != null) {
            Iterator billTypeIterator = srcBillTypeIds.iterator();

            while(billTypeIterator.hasNext()) {
               Long srcBillTypeId = (Long)billTypeIterator.next();
               // Tries source bill types one by one. The first that allows pushing to all target
               // types, or to at least one, decides the rule's settings and ends the loop.
               parser.tryGetTargetBillTypeIds(rule.getBillTypeMapPolicy(), srcBillTypeId, targetBillTypeObjs);
               if (!parser.isCannotPushAnyOne()) {
                  if (parser.isCanPushAll()) {
                     enabled = true;
                     opRule.setAllBillType(true);
                     opRule.getInvalidBillTypeIds().addAll(parser.getOutCannotPushBillTypeIds());
                     opRule.getBillTypeIds().addAll(parser.getOutBillTypeIds());
                     break;
                  }

                  if (!parser.getOutBillTypeIds().isEmpty()) {
                     enabled = true;
                     // When only some types are allowed, the first allowed id becomes the rule's
                     // default bill type.
                     opRule.setDefBillType(parser.getOutBillTypeIds().get(0));
                     opRule.getBillTypeIds().addAll(parser.getOutBillTypeIds());
                     break;
                  }
               }
            }
         } else {
            enabled = true;
         }

         if (enabled) {
            opRules.add(opRule);
         }
      }
   }

   /**
    * Collects main organization ids: each selected row's non-zero main org in a list view, or the
    * main org record's primary key in a bill view. Other views give an empty set.
    */
   public Set<Long> getSrcOrgIds() {
      Set<Long> orgIds = new HashSet();
      if (this.getView() instanceof IListView) {
         Iterator rowIterator = this.getListSelectedData().iterator();

         while(rowIterator.hasNext()) {
            ListSelectedRow row = (ListSelectedRow)rowIterator.next();
            if (Long.compare(0L, row.getMainOrgId()) != 0) {
               orgIds.add(row.getMainOrgId());
            }
         }
      } else if (this.getView() instanceof IBillView) {
         String mainOrgKey = this.getView().getModel().getDataEntityType().getMainOrg();
         if (StringUtils.isNotBlank(mainOrgKey)) {
            DynamicObject orgObj = (DynamicObject)this.getView().getModel().getValue(mainOrgKey);
            if (orgObj != null) {
               orgIds.add((Long)orgObj.getPkValue());
            }
         }
      }

      return orgIds;
   }

   /**
    * Collects source bill type ids from the selected rows, skipping null and 0, or from the bill's
    * bill type field. In the bill branch the entity type must be a BillEntityType for the cast.
    */
   private Set<Long> getSrcBillTypeIds() {
      Set<Long> billTypeIds = new HashSet();
      if (this.getView() instanceof IListView) {
         Iterator rowIterator = this.getListSelectedData().iterator();

         while(rowIterator.hasNext()) {
            ListSelectedRow row = (ListSelectedRow)rowIterator.next();
            if (row.getBillTypeID() != null && Long.compare(0L, row.getBillTypeID()) != 0) {
               billTypeIds.add(row.getBillTypeID());
            }
         }
      } else if (this.getView() instanceof IBillView) {
         String billTypeKey = ((BillEntityType)this.getView().getModel().getDataEntityType()).getBillType();
         if (StringUtils.isNotBlank(billTypeKey)) {
            DynamicObject billTypeObj = (DynamicObject)this.getView().getModel().getValue(billTypeKey);
            if (billTypeObj != null) {
               billTypeIds.add((Long)billTypeObj.getPkValue());
            }
         }
      }

      return billTypeIds;
   }

   /**
    * Looks up one source-target pair in the batch result and returns a new list of its enabled
    * rules only. A pair missing from the map gives an empty list.
    */
   private List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber, Map<ConvertRuleKeyPair, List<ConvertRuleElement>> allRules) {
      ConvertRuleKeyPair key = new ConvertRuleKeyPair(sourceEntityNumber, targetEntityNumber);
      List<ConvertRuleElement> rules = (List)allRules.get(key);
      if (rules == null) {
         return new ArrayList(0);
      } else {
         List<ConvertRuleElement> enableRules = new ArrayList();
         Iterator ruleIterator = rules.iterator();

         while(ruleIterator.hasNext()) {
            ConvertRuleElement rule = (ConvertRuleElement)ruleIterator.next();
            if (rule.isNormual()) {
               enableRules.add(rule);
            }
         }

         return enableRules;
      }
   }

   /**
    * A blank entity number returns an empty map without querying. Otherwise bos_billtype records
    * whose billformid equals the entity number are loaded through the cache.
    */
   private Map<Object, DynamicObject> loadTargetBillTypeObjs(String entityNumber) {
      if (StringUtils.isBlank(entityNumber)) {
         return new HashMap();
      } else {
         QFilter[] filters = new QFilter[]{new QFilter("billformid", "=", entityNumber)};
         return BusinessDataServiceHelper.loadFromCache("bos_billtype", "id, number, name, status, enable, isdefault", filters);
      }
   }
}

/*
 * Runs the mobile form where a user picks a target bill, a conversion rule and optionally a target
 * organization, then pushes the source rows selected in the calling view. Opening the form fills
 * the bill combo, then the rule combo, then the org combo; a change of the bill field refills the
 * rule and org combos. The OK button builds PushArgs from the same model values, calls the
 * conversion service, and opens either a result list or the single target bill; closing either of
 * those also closes this form. The chosen bill and rule are stored per user, source entity and
 * push/draw mode, and the three fill methods read those stored values back as defaults.
 */
package kd.bos.form.plugin.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.botp.LastBillRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.LastBillRuleRecord;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.botp.Push;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class MobConvertOpFormEdit extends ConvertOpFormEditAbstract {
   private static final String BOS_FORM_BUSINESS = "bos-botp-formplugin";
   private static final String KEY_FBILL = "fbill";
   private static final String KEY_FRULE = "frule";
   private static final String KEY_FRELATIONORG = "frelationorg";
   private static final String KEY_SHOWREPORT = "showreport";
   private static final String KEY_OUTFORMULA = "outformula";
   private static final String KEY_OK = "btnok";
   /**
    * Rule combo value that means no specific rule was chosen; buildPushArgs and fillOrgCombo then
    * leave the rule id unset and pass only the candidate rule id list.
    */
   private static final String ALLRULE = "@all";
   /**
    * Stores and reads the last bill and rule, keyed by the current user id, the source entity
    * number and the string "push" or "draw".
    */
   private LastBillRuleService lastBillRuleService = new LastBillRuleService();
   /**
    * Action id given to every form this page opens after a push, so closedCallBack can tell when
    * to close this form.
    */
   private static final String KEY_ACTIONID = "mobConvertOpFormEdit_actionId";
   private static final Log logger = LogFactory.getLog(MobConvertOpFormEdit.class);

   public void initialize() {
      super.initialize();
      this.addClickListeners(new String[]{"btnok"});
   }

   /**
    * fillBillCombo also fills the rule and org combos, so all three selections have values before
    * the user first sees the form.
    */
   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      this.fillBillCombo();
   }

   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      // The report and formula switches only affect push arguments, so they are hidden for any
      // other operation type.
      if(this.getConvertOpParamter().getOpType().compareTo(ConvertOpType.Push) != 0) {
         this.getView().setVisible(Boolean.valueOf(false), new String[]{"showreport", "outformula"});
      }

   }

   /**
    * A push runs only for ConvertOpType.Push, but the bill and rule are remembered for push and
    * draw alike, using the same "push"/"draw" key that fillBillCombo and fillRuleCombo read.
    */
   public void click(EventObject evt) {
      super.click(evt);
      Control srcCtrl = (Control)evt.getSource();
      if("btnok".equalsIgnoreCase(srcCtrl.getKey())) {
         ConvertOpParameter opParameter = this.getConvertOpParamter();
         if(opParameter.getOpType() == ConvertOpType.Push) {
            this.doPush(opParameter);
         }

         String fldValue = (String) this.getModel().getValue("fbill");
         // Bills for which ConvertOpFormEditForThird.isThirdConvertBill returns true are not
         // remembered.
         if(this.lastBillRuleService.isEnabled() && !ConvertOpFormEditForThird.isThirdConvertBill(fldValue)) {
            LastBillRuleRecord lastBillRuleRecord = this.lastBillRuleService.getLastBillRuleRecord(RequestContext.get().getCurrUserId(), opParameter.getEntityNumber(), opParameter.getOpType() == ConvertOpType.Push?"push":"draw");
            lastBillRuleRecord.setBill(fldValue);
            lastBillRuleRecord.setRule((String)this.getModel().getValue("frule"));
            this.lastBillRuleService.addRecord(lastBillRuleRecord);
         }
      }

   }

   /**
    * Passing null makes both helpers resolve the bill from the new fbill value through
    * getCurrConvertBill; the rule combo is filled first because fillOrgCombo reads the frule
    * value.
    */
   public void propertyChanged(PropertyChangedArgs e) {
      super.propertyChanged(e);
      if(e.getProperty().getName().equalsIgnoreCase("fbill")) {
         this.fillRuleCombo((ConvertBill)null);
         this.fillOrgCombo((ConvertBill)null);
      }

   }

   /**
    * Only closes for forms opened with this page's action id, which doPush and
    * showTargetBillParameter set on the result list and the target bill.
    */
   public void closedCallBack(ClosedCallBackEvent e) {
      super.closedCallBack(e);
      if(StringUtils.equals(e.getActionId(), "mobConvertOpFormEdit_actionId")) {
         this.getView().close();
      }

   }

   /**
    * Reads the three combo values and the report switch from the model, so it reflects whatever
    * the fill methods or the user last set.
    */
   private void doPush(ConvertOpParameter opParameter) {
      String targetEntityNumber = (String)this.getModel().getValue("fbill");
      String ruleId = (String)this.getModel().getValue("frule");
      String defOrgId = (String)this.getModel().getValue("frelationorg");
      Boolean showReport = (Boolean)this.getModel().getValue("showreport");
      // The raw fbill value is mapped through getRealTargetEntityNumber for the args, while the
      // raw value is still passed to overWriteArgsByThirdPushArgs below.
      PushArgs args = this.buildPushArgs(opParameter, ConvertOpFormEditForThird.getRealTargetEntityNumber(targetEntityNumber), ruleId, defOrgId);
      // A null from buildPushArgs means the user must pick a rule first; a tip was already shown,
      // so nothing is pushed.
      if(args != null) {
         ConvertOpFormEditForThird convertOpFormEditForThird = new ConvertOpFormEditForThird(this);
         convertOpFormEditForThird.overWriteArgsByThirdPushArgs(args, targetEntityNumber, ruleId, defOrgId);
         Push.addPushByBillOption(this.getView(), args);
         logger.info("下推参数：" + SerializationUtils.toJsonString(args));
         ConvertOperationResult result = ConvertServiceHelper.push(args);
         // The result is judged by the count of cache page ids plus target bill ids: 0 (or a
         // failed push) shows the push report, 1 opens that bill directly, and any other count,
         // for example 2 saved bills plus 1 cached page giving 3, opens the mobile result list.
         if(result.isSuccess() && result.getCachePageIds().size() + result.getTargetBillIds().size() != 0) {
            if(result.getCachePageIds().size() + result.getTargetBillIds().size() != 1) {
               FormShowParameter showParameter = new MobileFormShowParameter();
               showParameter.setFormId("botp_mobile_convertresult");
               showParameter.getOpenStyle().setShowType(ShowType.Floating);
               showParameter.setCloseCallBack(new CloseCallBack(this, "mobConvertOpFormEdit_actionId"));
               String resultJson = SerializationUtils.toJsonString(result);
               // The serialized result is put in this page's cache under "ConvertOperationResult"
               // before the result list form is shown.
               this.getPageCache().put("ConvertOperationResult", resultJson);
               showParameter.getCustomParams().put("targetentitynumber", args.getTargetEntityNumber());
               showParameter.getCustomParams().put("showreport", String.valueOf(showReport));
               this.getView().showForm(showParameter);
            } else {
               MobileBillShowParameter showParameter = this.showTargetBillParameter(this.getView(), args, result, showReport.booleanValue());
               this.getView().showForm(showParameter);
            }
         } else {
            Push.showReport(this.getView(), args, result);
         }

      }
   }

   private PushArgs buildPushArgs(ConvertOpParameter opParameter, String targetEntityNumber, String ruleId, String defOrgId) {
      PushArgs args = new PushArgs();
      // Falls back to the check-right app id of the form's show parameter when the operation
      // parameter has no app id.
      if(StringUtils.isNotBlank(opParameter.getAppId())) {
         args.setAppId(opParameter.getAppId());
      } else {
         args.setAppId(this.getView().getFormShowParameter().getCheckRightAppId());
      }

      args.setSourceEntityNumber(opParameter.getEntityNumber());
      args.setTargetEntityNumber(targetEntityNumber);
      args.setHasRight(opParameter.isHasRight());
      args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
      args.setAutoSave(true);
      // Collects every rule id of the first bill whose entity number equals the target ignoring
      // case, so the service can pick among them when no single rule is set.
      Iterator billIterator = opParameter.getBills().iterator();

      while(billIterator.hasNext()) {
         ConvertBill bill = (ConvertBill)billIterator.next();
         if(StringUtils.equalsIgnoreCase(targetEntityNumber, bill.getEntityNumber())) {
            Iterator ruleIterator = bill.getRules().iterator();

            while(ruleIterator.hasNext()) {
               ConvertOpRule rule = (ConvertOpRule)ruleIterator.next();
               args.getRuleIds().add(rule.getRuleId());
            }
            break;
         }
      }

      if(!"@all".equals(ruleId)) {
         args.setRuleId(ruleId);
      } else if(this.getConvertOpParamter().isMustSelectRule()) {
         this.getView().showTipNotification(ResManager.loadKDString("请先选择转换规则。", "MobConvertOpFormEdit_0", "bos-botp-formplugin", new Object[0]));
         return null;
      }

      // Blank and "0" are both skipped; "0" is the value of the leading auto-calculate item that
      // fillOrgCombo puts in the org combo and selects by default.
      if(!StringUtils.isBlank(defOrgId) && !StringUtils.equals("0", defOrgId)) {
         args.setDefOrgId(Long.valueOf(defOrgId));
      }

      args.setSelectedRows(opParameter.getSelectedRows());
      args.setBuildConvReport(true);
      // Custom params from the operation parameter are copied after the data-mutex flag is added,
      // so a same-named key from the caller replaces it.
      args.getCustomParams().putAll(opParameter.getCustomParams());
      // The formula flag is sent only when the model defines an outformula property.
      if(this.getModel().getProperty("outformula") != null) {
         Boolean outFormula = (Boolean)this.getModel().getValue("outformula");
         args.addCustomParam("botp_outformula", String.valueOf(outFormula));
      }

      return args;
   }

   /**
    * The remembered bill is consulted only when the caller gave neither a default target bill nor
    * a default source bill, so a caller default is never overridden by the record.
    */
   private void fillBillCombo() {
      ConvertOpParameter opParameter = this.getConvertOpParamter();
      String recordBill = null;
      if(StringUtils.isBlank(opParameter.getDefTargetBill()) && StringUtils.isBlank(opParameter.getDefSourceBill()) && this.lastBillRuleService.isEnabled()) {
         LastBillRuleRecord record = this.lastBillRuleService.getLastBillRuleRecord(RequestContext.get().getCurrUserId(), opParameter.getEntityNumber(), opParameter.getOpType() == ConvertOpType.Push?"push":"draw");
         recordBill = StringUtils.isNotBlank(record.getBill())?record.getBill():null;
      }

      ConvertBill defTargetBill = null;
      // The combo starts with an empty item whose value is "", so the field can hold no bill.
      ArrayList billItems = new ArrayList(10);
      ComboItem blankItem = new ComboItem();
      blankItem.setValue("");
      blankItem.setCaption(new LocaleString());
      billItems.add(blankItem);
      // First pass counts how many bills share each display name; bills without a name take their
      // entity number as name first, which also changes the ConvertBill itself.
      HashMap entityNameCounts = new HashMap(opParameter.getBills().size());
      Iterator billIterator = opParameter.getBills().iterator();

      Integer count;
      while(billIterator.hasNext()) {
         ConvertBill bill = (ConvertBill)billIterator.next();
         if(StringUtils.isBlank(bill.getEntityName())) {
            bill.setEntityName(bill.getEntityNumber());
         }

         count = (Integer)entityNameCounts.get(bill.getEntityName());
         if(count == null) {
            entityNameCounts.put(bill.getEntityName(), Integer.valueOf(1));
         } else {
            entityNameCounts.put(bill.getEntityName(), Integer.valueOf(count.intValue() + 1));
         }
      }

      billIterator = opParameter.getBills().iterator();

      while(billIterator.hasNext()) {
         ConvertBill bill = (ConvertBill)billIterator.next();
         ComboItem billItem = new ComboItem();
         billItem.setValue(bill.getEntityNumber());
         ConvertOpFormEditForThird.setComboItemValue(bill, billItem);
         String thirdCaption = ConvertOpFormEditForThird.getThirdCaption(opParameter.getBills(), bill);
         if(StringUtils.isBlank(bill.getEntityName())) {
            billItem.setCaption(new LocaleString(Lang.get().getLocale().toString(), bill.getEntityNumber() + thirdCaption));
         } else if(((Integer)entityNameCounts.get(bill.getEntityName())).intValue() > 1) {
            billItem.setCaption(new LocaleString(Lang.get().getLocale().toString(), bill.getEntityName() + " (" + bill.getEntityNumber() + ")" + thirdCaption));
         } else {
            billItem.setCaption(new LocaleString(Lang.get().getLocale().toString(), bill.getEntityName() + thirdCaption));
         }

         billItems.add(billItem);
         // The last bill in list order that matches a default bill number, or the remembered bill,
         // becomes the selection.
         if(StringUtils.equalsIgnoreCase(bill.getEntityNumber(), opParameter.getDefTargetBill()) || StringUtils.equalsIgnoreCase(bill.getEntityNumber(), opParameter.getDefSourceBill())) {
            defTargetBill = bill;
         }

         if(recordBill != null && StringUtils.equalsIgnoreCase(bill.getEntityNumber(), recordBill)) {
            defTargetBill = bill;
         }
      }

      ComboEdit billEditor = (ComboEdit)this.getView().getControl("fbill");
      billEditor.setComboItems(billItems);
      // With no match the first bill is chosen; with no bills at all fbill is left unset and the
      // rule and org combos are filled for a null bill.
      if(opParameter.getBills().size() > 0) {
         if(defTargetBill == null) {
            defTargetBill = opParameter.getBills().get(0);
         }

         this.getModel().setValue("fbill", defTargetBill.getEntityNumber());
      }

      this.fillRuleCombo(defTargetBill);
      this.fillOrgCombo(defTargetBill);
   }

   /**
    * A null argument means use the bill currently named by fbill.
    */
   private void fillRuleCombo(ConvertBill bill) {
      ConvertBill currBill = bill;
      if(bill == null) {
         currBill = this.getCurrConvertBill();
      }

      boolean isPush = false;
      if(this.opParameter.getOpType() == ConvertOpType.Push || this.opParameter.getOpType() == ConvertOpType.SpecPush) {
         isPush = true;
      }

      List ruleItems = new ArrayList();
      String defRuleId = "";
      boolean isDefTargetBill = false;
      // For Push and SpecPush the list starts with the "@all" auto-match item, so on a push the
      // first item, and thus the fallback default, is never a concrete rule.
      if(isPush && currBill != null) {
         ComboItem blankItem = new ComboItem();
         blankItem.setValue("@all");
         blankItem.setCaption(new LocaleString(ResManager.loadKDString("自动匹配规则", "MobConvertOpFormEdit_2", "bos-botp-formplugin", new Object[0])));
         ruleItems.add(blankItem);
         if(currBill != null) {
            // The caller's default rule only applies when the current bill is the default target
            // bill (push) or, below, the default source bill (draw).
            isDefTargetBill = StringUtils.equalsIgnoreCase(currBill.getEntityNumber(), this.opParameter.getDefTargetBill());
         }
      }

      if(this.opParameter.getOpType() == ConvertOpType.Draw && currBill != null) {
         isDefTargetBill = StringUtils.equalsIgnoreCase(currBill.getEntityNumber(), this.opParameter.getDefSourceBill());
      }

      if(currBill != null) {
         Iterator ruleIterator = currBill.getRules().iterator();

         while(ruleIterator.hasNext()) {
            ConvertOpRule rule = (ConvertOpRule)ruleIterator.next();
            // Rules that are not visible are left out of the combo and can never become the
            // default.
            if(rule.isVisibled()) {
               ComboItem ruleItem = new ComboItem();
               ruleItem.setValue(rule.getRuleId());
               ruleItem.setCaption(new LocaleString(rule.getRuleName()));
               ruleItems.add(ruleItem);
               if(isDefTargetBill && StringUtils.equalsIgnoreCase(rule.getRuleId(), this.opParameter.getDefRuleId())) {
                  defRuleId = rule.getRuleId();
               }
            }
         }
      }

      ComboEdit ruleEditor = (ComboEdit)this.getView().getControl("frule");
      ruleEditor.setComboItems(ruleItems);
      if(ruleItems.size() == 0) {
         this.getModel().setValue("frule", "");
      } else {
         // Without a matching default rule the first item is used and the default rule parameter
         // is cleared, so the remembered rule may then take over.
         if(StringUtils.isBlank(defRuleId)) {
            defRuleId = ((ComboItem)ruleItems.get(0)).getValue();
            this.opParameter.setDefRuleIdPara("");
         }

         if(StringUtils.isBlank(this.opParameter.getDefRuleIdPara()) && this.lastBillRuleService.isEnabled()) {
            LastBillRuleRecord record = this.lastBillRuleService.getLastBillRuleRecord(RequestContext.get().getCurrUserId(), this.opParameter.getEntityNumber(), this.opParameter.getOpType() == ConvertOpType.Push?"push":"draw");
            String fbill = (String)this.getModel().getValue("fbill");
            // The remembered rule wins only when it is non-blank and was recorded for the same
            // bill as the current fbill value; otherwise the computed default is kept.
            this.getModel().setValue("frule", StringUtils.isNotBlank(record.getRule()) && StringUtils.equalsIgnoreCase(fbill, record.getBill())?record.getRule():defRuleId);
         } else {
            this.getModel().setValue("frule", defRuleId);
         }

      }
   }

   /**
    * Only Push offers a target org choice; for any other type, or when no bill is current, the org
    * combo is hidden.
    */
   private void fillOrgCombo(ConvertBill bill) {
      ConvertBill currBill = bill;
      if(bill == null) {
         currBill = this.getCurrConvertBill();
      }

      if(currBill == null) {
         this.getView().setVisible(Boolean.valueOf(false), new String[]{"frelationorg"});
      } else {
         ConvertOpParameter opParameter = this.getConvertOpParamter();
         ArrayList orgIds = new ArrayList();
         if(opParameter.getOpType() == ConvertOpType.Push) {
            String targetEntityNumber = currBill.getEntityNumber();
            // The rule comes from the model, which is why fillRuleCombo has to run before this
            // method.
            String ruleId = (String)this.getModel().getValue("frule");
            GetTargetOptionalOrgsArgs args = new GetTargetOptionalOrgsArgs();
            args.setAppId(opParameter.getAppId());
            args.setSourceEntityNumber(opParameter.getEntityNumber());
            args.setTargetEntityNumber(targetEntityNumber);
            Iterator ruleIterator = currBill.getRules().iterator();

            while(ruleIterator.hasNext()) {
               ConvertOpRule rule = (ConvertOpRule)ruleIterator.next();
               args.getRuleIds().add(rule.getRuleId());
            }

            if(!"@all".equals(ruleId)) {
               args.setRuleId(ruleId);
            }

            args.setSelectedRows(opParameter.getSelectedRows());
            ConvertOpFormEditForThird convertOpFormEditForThird = new ConvertOpFormEditForThird(this);
            convertOpFormEditForThird.setThirdPushOrgsArgs(args, currBill);
            GetTargetOptionalOrgsResult orgsResult = ConvertServiceHelper.getTargetOptionalOrgs(args);
            // The combo is kept only when the service succeeds, reports a main org and asks for
            // the combo; in every other case the org id list stays empty and the combo is hidden
            // below.
            if(orgsResult.isSuccess() && orgsResult.isHasMainOrg()) {
               if(!orgsResult.isShowTargetOrgCombo()) {
                  this.getView().setVisible(Boolean.valueOf(false), new String[]{"frelationorg"});
               } else {
                  orgIds.addAll(orgsResult.getOrgIds());
               }
            } else {
               this.getView().setVisible(Boolean.valueOf(false), new String[]{"frelationorg"});
            }

            ArrayList orgItems = new ArrayList();
            // The auto-calculate item always comes first with value "0", which buildPushArgs
            // treats as no default org.
            ComboItem blankItem = new ComboItem(new LocaleString(ResManager.loadKDString("自动计算", "MobConvertOpFormEdit_3", "bos-botp-formplugin", new Object[0])), "0");
            orgItems.add(blankItem);
            if(orgIds.isEmpty()) {
               this.getView().setVisible(Boolean.valueOf(false), new String[]{"frelationorg"});
            } else {
               this.getView().setVisible(Boolean.valueOf(true), new String[]{"frelationorg"});
               // only the first 10 orgs are offered in the combo
               Object[] arrOrgIds;
               if(orgIds.size() > 10) {
                  // For example, 15 candidate ids become an array of the first 10, and only those
                  // 10 are loaded.
                  arrOrgIds = new Object[10];

                  for(int i = 0; i < 10; ++i) {
                     arrOrgIds[i] = orgIds.get(i);
                  }
               } else {
                  arrOrgIds = orgIds.toArray();
               }

               // Only the name property of the org entity is loaded, and each caption is that name
               // for the key returned by the cache lookup.
               DynamicObjectType orgMainType = EntityMetadataCache.getSubDataEntityType("bos_org", Arrays.asList("name"));
               Map orgs = BusinessDataServiceHelper.loadFromCache(arrOrgIds, orgMainType);
               Iterator orgIterator = orgs.entrySet().iterator();

               while(orgIterator.hasNext()) {
                  Entry orgItem = (Entry)orgIterator.next();
                  ComboItem orgComboItem = new ComboItem();
                  orgComboItem.setValue(orgItem.getKey().toString());
                  orgComboItem.setCaption(new LocaleString(((DynamicObject)orgItem.getValue()).get("name").toString()));
                  orgItems.add(orgComboItem);
               }
            }

            ComboEdit orgEditor = (ComboEdit)this.getView().getControl("frelationorg");
            orgEditor.setComboItems(orgItems);
            // The list always holds the auto-calculate item, so the selection is set to "0" after
            // every refill.
            if(orgItems.size() == 0) {
               this.getModel().setValue("frelationorg", "");
            } else {
               this.getModel().setValue("frelationorg", blankItem.getValue());
            }
         } else {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"frelationorg"});
         }

      }
   }

   /**
    * Returns the first bill whose entity number equals fbill exactly (case-sensitive) or that
    * isCurrConvertBill accepts; returns null when fbill is blank or nothing matches.
    */
   private ConvertBill getCurrConvertBill() {
      ConvertBill currBill = null;
      ConvertOpParameter opParameter = this.getConvertOpParamter();
      String fldValue = (String)this.getModel().getValue("fbill");
      if(opParameter != null && !StringUtils.isBlank(fldValue)) {
         Iterator billIterator = opParameter.getBills().iterator();

         while(billIterator.hasNext()) {
            ConvertBill convertBill = (ConvertBill)billIterator.next();
            if(StringUtils.equals(fldValue, convertBill.getEntityNumber())) {
               currBill = convertBill;
               break;
            }

            if(ConvertOpFormEditForThird.isCurrConvertBill(fldValue, convertBill)) {
               currBill = convertBill;
               break;
            }
         }
      }

      return currBill;
   }

   /**
    * Lazily parses the "opparam" custom parameter into the opParameter field once; later calls
    * return that same object, so changes made by the fill methods persist. Without the parameter a
    * new Push-type parameter is used.
    */
   private ConvertOpParameter getConvertOpParamter() {
      if(this.opParameter == null) {
         String opParamJson = (String)this.getView().getFormShowParameter().getCustomParam("opparam");
         if(StringUtils.isNotBlank(opParamJson)) {
            this.opParameter = SerializationUtils.fromJsonString(opParamJson, ConvertOpParameter.class);
         } else {
            this.opParameter = new ConvertOpParameter();
            this.opParameter.setOpType(ConvertOpType.Push);
         }
      }

      return this.opParameter;
   }

   /**
    * Builds the show parameter for the single bill produced by a push: a base-data parameter when
    * the target entity type is a BasedataEntityType, otherwise a bill parameter.
    */
   public MobileBillShowParameter showTargetBillParameter(IFormView view, PushArgs pushArgs, ConvertOperationResult convertResult, boolean showReport) {
      MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
      boolean isBasedata = mainType instanceof BasedataEntityType;
      MobileBillShowParameter mShowParameter = null;
      MobileBillShowParameter showParameter;
      if(isBasedata) {
         showParameter = new MobileBaseShowParameter();
      } else {
         showParameter = new MobileBillShowParameter();
      }

      // The service's mobile form id is preferred; otherwise "_mob" is appended to the target
      // entity number, so a target "abc_bill" opens "abc_bill_mob".
      if(StringUtils.isNotBlank(convertResult.getTargetMobFormId())) {
         showParameter.setFormId(convertResult.getTargetMobFormId());
      } else {
         showParameter.setFormId(pushArgs.getTargetEntityNumber() + "_mob");
      }

      showParameter.getOpenStyle().setShowType(ShowType.Floating);
      showParameter.setCloseCallBack(new CloseCallBack(this, "mobConvertOpFormEdit_actionId"));
      // With no saved bill the form opens in add-new mode on the first cached page; otherwise it
      // opens the first saved bill id in edit mode.
      if(convertResult.getTargetBillIds().isEmpty()) {
         showParameter.setStatus(OperationStatus.ADDNEW);
         showParameter.setCachePageId(convertResult.getCachePageIds().get(0));
      } else {
         showParameter.setStatus(OperationStatus.EDIT);
         showParameter.setPkId(convertResult.getTargetBillIds().iterator().next());
      }

      showParameter.setHasRight(true);
      showParameter.getCustomParams().put("isIgnoreLicense", true);
      // Adds the MobConvertTrackerEdit plugin to the opened form.
      showParameter.addCustPlugin("kd.bos.form.plugin.botp.MobConvertTrackerEdit");
      showParameter.getCustomParams().put("showreport", String.valueOf(showReport));
      if(StringUtils.isNotBlank(pushArgs.getAppId())) {
         showParameter.getCustomParams().put("checkRightAppId", pushArgs.getAppId());
      }

      String resultJson = SerializationUtils.toJsonString(convertResult);
      // The result JSON is written to the page cache of the view passed in, under the same key
      // that doPush uses for the result list.
      IPageCache pageCache = view.getService(IPageCache.class);
      pageCache.put("ConvertOperationResult", resultJson);
      return showParameter;
   }
}

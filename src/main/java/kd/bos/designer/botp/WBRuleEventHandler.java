/*
 * Runs the dialogs of a rule designer form that maps a source bill to a target bill. A click on a
 * description field opens a modal picker: a condition, formula or field selector, or a data update
 * service. The picked result comes back through closedCallBack, which stores the JSON in a value
 * field and readable text in the matching description field. Each dialog's CloseCallBack uses the
 * clicked control key as its action id, so click and closedCallBack must route on the same keys.
 * Source and target bill types are resolved lazily and cached; propertyChanged drops the cache
 * when either bill number changes.
 */
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Its public methods take the form's events as arguments. Nothing here subscribes to events except
 * the click listeners registered in initialize. State is limited to references to the form, a
 * lazily built set helper and the two cached bill types.
 */
class WBRuleEventHandler implements WBRuleFormConst
{
    
    private IFormView view;
    
    private IDataModel model;
    
    private AbstractFormPlugin plugin;
    
    /**
     * Created on first use by getSetHelper from the view, plugin and extension-control domain
     * given to the constructor.
     */
    private WBRuleSetHelper setHelper;
    
    /**
     * Cache of the source bill type; null means not yet resolved, or reset by propertyChanged
     * after sourceentitynumber changed.
     */
    private BillEntityType srcMainType;
    
    /**
     * Cache of the target bill type; null means not yet resolved, or reset after
     * targetentitynumber changed.
     */
    private BillEntityType tgtMainType;
    
    private WBExtControlDomain extControlDomain;
    
    /**
     * Resource project name passed to ResManager.loadKDString for both the source-bill and
     * target-bill tip messages.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-botp-formplugin";
    
    private IFormView getView()
    {
        return this.view;
    }
    
    private IDataModel getModel()
    {
        return this.model;
    }
    
    private AbstractFormPlugin getPlugin()
    {
        return this.plugin;
    }
    
    /**
     * Built only when a property change or close-field event first needs it; later calls reuse the
     * same instance, so the view, plugin and domain it was given never change.
     */
    private WBRuleSetHelper getSetHelper()
    {
        if (setHelper == null)
        {
            setHelper = new WBRuleSetHelper(this.view, this.plugin, extControlDomain);
        }
        return setHelper;
    }
    
    /**
     * Resolved from the model on first call and then kept until the source bill changes.
     */
    private BillEntityType getSourceMainType()
    {
        // Resolves again only while the field is null, so propertyChanged must null it for a new
        // source bill to take effect; a null result from the helper is not kept and is retried on
        // the next call.
        if (srcMainType == null)
        {
            srcMainType = WBRuleGetHelper.getSourceMainType(model);
        }
        return srcMainType;
    }
    
    /**
     * Resolved from the model on first call and then kept until the target bill changes.
     */
    private BillEntityType getTargetMainType()
    {
        // Same lazy rule as the source type: a null result is retried, a non-null one is kept
        // until targetentitynumber changes.
        if (tgtMainType == null)
        {
            tgtMainType = WBRuleGetHelper.getTargetMainType(model);
        }
        return tgtMainType;
    }
    
    public WBRuleEventHandler(IFormView view, AbstractFormPlugin plugin, WBExtControlDomain extControlDomain)
    {
        this.view = view;
        // The model is read from the view once, so the handler keeps working on the model the view
        // had at construction.
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }
    
    /**
     * 注册监听
     */
    public void initialize()
    {
        // Keep this list in step with the branches in click, which acts only on these nine keys.
        this.plugin.addClickListeners(new String[] { "wb_conditiondesc", "wb_formuladesc", "wb_commitfieldname", "br_preconditiondesc",
                "br_bizruletruedesc", "br_bizrulefalsedesc", "closecheckconditiondesc", "excesstypeconditiondesc", "excesscheckconditondesc" });
    }
    
    /**
     * Item keys are compared case-insensitively; the two checks are separate ifs, but the keys
     * differ, so at most one runs per item click.
     */
    public void itemClick(ItemClickEvent e)
    {
        String itemKey = e.getItemKey();
        if (itemKey.equalsIgnoreCase("btnaddformula"))
        {
            // The current write-back row gets a global long id in wb_id, while the action entry
            // below gets a Uuid16 string in br_id, so the two id fields hold different kinds of
            // value.
            int row = getModel().getEntryCurrentRowIndex("entryentity_wb");
            this.getModel().setValue("wb_id", Long.valueOf(DBServiceHelper.genGlobalLongId()), row);
        }
        if (itemKey.equalsIgnoreCase("btnaddaction"))
        {
            int row = this.getModel().getEntryCurrentRowIndex("entryentity_br");
            this.getModel().setValue("br_id", Uuid16.create().toString(), row);
        }
    }
    
    /**
     * 监听对话框
     */
    public void click(EventObject evt)
    {
        // The cast assumes each registered source is a Control. Each branch opens one modal dialog
        // whose close callback carries the same key back to closedCallBack.
        Control ctl = (Control)evt.getSource();
        if (ctl.getKey().equalsIgnoreCase("wb_conditiondesc"))
        {
            doClickWBItemCondition();
        }
        else if (ctl.getKey().equalsIgnoreCase("wb_formuladesc"))
        {
            doClickWBItemFormula();
        }
        else if (ctl.getKey().equalsIgnoreCase("wb_commitfieldname"))
        {
            doClickCommitField();
        }
        else if (ctl.getKey().equalsIgnoreCase("br_preconditiondesc"))
        {
            doClickBRCondition();
        }
        else if (ctl.getKey().equalsIgnoreCase("br_bizruletruedesc"))
        {
            doClickBizRule(true);
        }
        else if (ctl.getKey().equalsIgnoreCase("br_bizrulefalsedesc"))
        {
            doClickBizRule(false);
        }
        else if (ctl.getKey().equalsIgnoreCase("closecheckconditiondesc"))
        {
            doClickCloseCondition();
        }
        else if (ctl.getKey().equalsIgnoreCase("excesstypeconditiondesc"))
        {
            doClickExcessTypeCondition();
        }
        else if (ctl.getKey().equalsIgnoreCase("excesscheckconditondesc"))
        {
            doClickExcessCondition();
        }
    }
    
    /**
     * Routes each dialog result by action id, the control key given to the CloseCallBack when the
     * dialog was opened. Results for wb_ and br_ keys name their entry, so the entry's current row
     * is written. The close and excess check conditions pass null and land on head fields. Return
     * data is cast to String, so each dialog must return a string or null.
     */
    public void closedCallBack(ClosedCallBackEvent e)
    {
        if (e.getActionId().equalsIgnoreCase("wb_commitfieldname"))
        {
            // The commit field is picked from the source bill tree, so its caption is built
            // against the source type, not the target.
            BillEntityType mainType = getSourceMainType();
            this.receiveSelectField(mainType, (String)e.getReturnData(), "entryentity_wb", "wb_commitfieldkey", "wb_commitfieldname");
        }
        else if (e.getActionId().equalsIgnoreCase("wb_formuladesc"))
        {
            this.receiveFormula((String)e.getReturnData(), "entryentity_wb", "wb_formula", "wb_formuladesc");
        }
        else if (e.getActionId().equalsIgnoreCase("wb_conditiondesc"))
        {
            receiveCondition((String)e.getReturnData(), "entryentity_wb", "wb_condition", "wb_conditiondesc");
        }
        else if (e.getActionId().equalsIgnoreCase("closecheckconditiondesc"))
        {
            receiveCondition((String)e.getReturnData(), null, "closecheckcondition", "closecheckconditiondesc");
        }
        else if (e.getActionId().equalsIgnoreCase("excesstypeconditiondesc"))
        {
            receiveCondition((String)e.getReturnData(), null, "excesstypecondition", "excesstypeconditiondesc");
        }
        else if (e.getActionId().equalsIgnoreCase("excesscheckconditondesc"))
        {
            receiveCondition((String)e.getReturnData(), null, "excesscheckconditon", "excesscheckconditondesc");
        }
        else if (e.getActionId().equalsIgnoreCase("br_preconditiondesc"))
        {
            receiveCondition((String)e.getReturnData(), "entryentity_br", "br_precondition", "br_preconditiondesc");
        }
        else if (e.getActionId().equalsIgnoreCase("br_bizruletruedesc"))
        {
            doReceiveBizRule((String)e.getReturnData(), true);
        }
        else if (e.getActionId().equalsIgnoreCase("br_bizrulefalsedesc"))
        {
            doReceiveBizRule((String)e.getReturnData(), false);
        }
    }
    
    /**
     * Dispatches on the changed property's name. For a bill change, the cached type is cleared
     * before the set helper runs, so a later read through this handler resolves the new bill. Each
     * description key pairs with its own value field for doClearFieldValue, e.g. wb_formuladesc
     * with wb_formula.
     */
    public void propertyChanged(PropertyChangedArgs e)
    {
        String key = e.getProperty().getName();
        if (key.equalsIgnoreCase("targetentitynumber"))
        {
            //下游目标单据
            tgtMainType = null;
            WBRuleSetHelper setHelper = getSetHelper();
            setHelper.changeTargetBill();
        }
        else if (key.equalsIgnoreCase("sourceentitynumber"))
        {
            //上游源单
            srcMainType = null;
            WBRuleSetHelper setHelper = getSetHelper();
            setHelper.changeSourceBill();
        }
        else if (key.equalsIgnoreCase("wb_commitfieldkey"))
        {
            // A new commit field makes the set helper refill the close field choices.
            WBRuleSetHelper setHelper = getSetHelper();
            setHelper.fillCloseFields();
        }
        else if (key.equalsIgnoreCase("entryclosefieldkey"))
        {
            this.entryCloseFieldChanged();
        }
        else if (key.equalsIgnoreCase("billclosefieldkey"))
        {
            this.billCloseFieldChanged();
        }
        else if (key.equalsIgnoreCase("excesschecktype"))
        {
            this.excessCheckTypeChanged();
        }
        //描述被清空时清除对应的取值字段
        else if (key.equalsIgnoreCase("wb_conditiondesc"))
        {
            this.doClearFieldValue("wb_condition", e.getChangeSet());
        }
        else if (key.equalsIgnoreCase("wb_formuladesc"))
        {
            this.doClearFieldValue("wb_formula", e.getChangeSet());
        }
        else if (key.equalsIgnoreCase("wb_commitfieldname"))
        {
            this.doClearFieldValue("wb_commitfieldkey", e.getChangeSet());
        }
        else if (key.equalsIgnoreCase("br_preconditiondesc"))
        {
            this.doClearFieldValue("br_precondition", e.getChangeSet());
        }
        else if (key.equalsIgnoreCase("br_bizruletruedesc"))
        {
            this.doClearFieldValue("br_bizruletrueitem", e.getChangeSet());
        }
        else if (key.equalsIgnoreCase("br_bizrulefalsedesc"))
        {
            this.doClearFieldValue("br_bizrulefalseitem", e.getChangeSet());
        }
        else if (key.equalsIgnoreCase("closecheckconditiondesc"))
        {
            this.doClearFieldValue("closecheckcondition", e.getChangeSet());
        }
        else if (key.equalsIgnoreCase("excesstypeconditiondesc"))
        {
            this.doClearFieldValue("excesstypecondition", e.getChangeSet());
        }
        else if (key.equalsIgnoreCase("excesscheckconditondesc"))
        {
            this.doClearFieldValue("excesscheckconditon", e.getChangeSet());
        }
    }
    
    /**
     * Walks every change in the set and clears the value field only in rows whose new description
     * is blank by StringUtils.isBlank; a non-blank description leaves the value as it is. Example:
     * emptying wb_conditiondesc in row 2 sets wb_condition of row 2 to null, and other rows keep
     * theirs.
     */
    private void doClearFieldValue(String key, ChangeData[] changeDatas)
    {
        for (ChangeData changeData : changeDatas)
        {
            if (StringUtils.isBlank(changeData.getNewValue()))
            {
                this.getModel().setValue(key, null, changeData.getRowIndex());
            }
        }
    }
    
    /**
     * 点击WB条件属性
     */
    private void doClickWBItemCondition()
    {
        // Write-back item conditions are built on the target bill, so the target must be chosen
        // first; otherwise a localized tip is shown and no dialog opens.
        BillEntityType mainType = this.getTargetMainType();
        if (mainType == null)
        {
            this.view.showTipNotification(ResManager.loadKDString("请先确定下游目标单", "WriteBackRuleEdit_6", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        // The current row's stored condition JSON is passed in so the dialog opens on the existing
        // expression.
        int row = model.getEntryCurrentRowIndex("entryentity_wb");
        String conditionJson = (String)getModel().getValue("wb_condition", row);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        // Only MulBasedataProp is added to the forbidden reference property types; this dialog
        // sets no forbidden field classes, while the source-bill dialogs below take them from
        // getForbidFieldTypes.
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        // The tree is serialized to JSON because the dialog receives it as a string custom
        // parameter.
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        this.showConditionForm(conditionJson, mainType.getName(), fldNodes, "wb_conditiondesc");
    }
    
    /**
     * 点击WB公式属性
     */
    private void doClickWBItemFormula()
    {
        BillEntityType mainType = this.getTargetMainType();
        if (mainType == null)
        {
            this.view.showTipNotification(ResManager.loadKDString("请先确定下游目标单", "WriteBackRuleEdit_6", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        int row = model.getEntryCurrentRowIndex("entryentity_wb");
        String formulaJson = (String)getModel().getValue("wb_formula", row);
        // The formula JSON is read before the write-back type check; when the check fails, the
        // method returns without opening the dialog.
        if (!WBRuleGetHelper.checkWritebackType(this.getView(), model))
        {
            return;
        }
        // The commit field's type is set as the tree parameter's matched class type, together with
        // the forbidden field types from the helper.
        Class<?> fldType = WBRuleGetHelper.getCommitFieldType(model);
        
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setMatchedClassType(fldType);
        parameter.setForbidClassType(WBRuleGetHelper.getForbidFieldTypes(model));
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        this.showFormulaForm(formulaJson, fldNodes, "wb_formuladesc");
    }
    
    /**
     * Opens the field picker on the source bill for the commit field of the current write-back
     * row. The tree's entities come from getSrcCommitEntity for that row index and its field type
     * from getCommitFieldType; the three-argument BillTreeBuildParameter constructor takes both.
     */
    private void doClickCommitField()
    {
        BillEntityType sourceMainType = this.getSourceMainType();
        if (sourceMainType == null)
        {
            this.view.showTipNotification(getMultiLConfirmSourceBill());
            return;
        }
        
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_wb");
        HashSet<String> selectEntitys = WBRuleGetHelper.getSrcCommitEntity(this.model, sourceMainType, true, rowIndex);
        // The type check runs after the entity set is computed but before the dialog; this method
        // shows nothing itself when the check fails.
        if (!WBRuleGetHelper.checkWritebackType(this.getView(), this.model))
        {
            return;
        }
        
        Class<?> fldType = WBRuleGetHelper.getCommitFieldType(this.model);
        
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType, selectEntitys, fldType);
        parameter.setForbidClassType(WBRuleGetHelper.getForbidFieldTypes(model));
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
        this.showSelectFieldForm(srcBillNode, "wb_commitfieldname");
    }
    
    /**
     * 点击回写约束条件
     */
    private void doClickBRCondition()
    {
        // Action preconditions use the source bill, while write-back item conditions use the
        // target.
        BillEntityType mainType = this.getSourceMainType();
        if (mainType == null)
        {
            this.view.showTipNotification(getMultiLConfirmSourceBill());
            return;
        }
        int row = model.getEntryCurrentRowIndex("entryentity_br");
        String conditionJson = (String)getModel().getValue("br_precondition", row);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setForbidClassType(WBRuleGetHelper.getForbidFieldTypes(model));
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        this.showConditionForm(conditionJson, mainType.getName(), fldNodes, "br_preconditiondesc");
    }
    
    /**
     * No bill type is checked before opening. The data update dialog receives the current action
     * row's rule JSON and the source bill number under the key targetentitynumber, and
     * hideprecondition is set to true. The callback id is the description field key, which
     * closedCallBack maps back to the same boolean.
     */
    private void doClickBizRule(boolean condition)
    {
        String entityKey = "entryentity_br";
        int row = getModel().getEntryCurrentRowIndex(entityKey);
        // The boolean picks the true-branch or false-branch fields; doReceiveBizRule must use the
        // same pairing.
        String bizRuleField = condition ? "br_bizruletrueitem" : "br_bizrulefalseitem";
        String bizRuleDescField = condition ? "br_bizruletruedesc" : "br_bizrulefalsedesc";
        String bizRuleJson = (String)this.getModel().getValue(bizRuleField, row);
        
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_updatedataservice");
        showParameter.getCustomParams().put("crbizruleelement", bizRuleJson);
        showParameter.getCustomParams().put("targetentitynumber", WBRuleGetHelper.getSourceEntityNumber(model));
        showParameter.getCustomParams().put("hideprecondition", "true");
        showParameter.setCloseCallBack(new CloseCallBack(plugin, bizRuleDescField));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(showParameter);
    }
    
    /**
     * A blank return leaves the row untouched. Otherwise the raw JSON goes into the item field,
     * and the deserialized element's description text into the description field of the current
     * action row.
     */
    private void doReceiveBizRule(String returnData, boolean condition)
    {
        if (StringUtils.isBlank(returnData))
        {
            return;
        }
        // 返回数据为json格式
        String bizRuleJson = returnData;
        CRBizRuleElement bizRule = SerializationUtils.fromJsonString(bizRuleJson, CRBizRuleElement.class);
        String entityKey = "entryentity_br";
        int row = getModel().getEntryCurrentRowIndex(entityKey);
        String bizRuleField = condition ? "br_bizruletrueitem" : "br_bizrulefalseitem";
        String bizRuleDescField = condition ? "br_bizruletruedesc" : "br_bizrulefalsedesc";
        getModel().setValue(bizRuleField, bizRuleJson, row);
        getModel().setValue(bizRuleDescField, bizRule.getDescription().toString(), row);
    }
    
    /**
     * The close check condition is a head field, so no row is read. -1 is passed to
     * getSrcCommitEntity in place of a row index, and the resulting entities are added to the tree
     * parameter's selected entities.
     */
    private void doClickCloseCondition()
    {
        BillEntityType mainType = this.getSourceMainType();
        if (mainType == null)
        {
            this.view.showTipNotification(getMultiLConfirmSourceBill());
            return;
        }
        
        String conditionJson = (String)getModel().getValue("closecheckcondition");
        HashSet<String> selectEntitys = WBRuleGetHelper.getSrcCommitEntity(this.model, mainType, true, -1);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setForbidClassType(WBRuleGetHelper.getForbidFieldTypes(model));
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        parameter.getSelectedEntity().addAll(selectEntitys);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        this.showConditionForm(conditionJson, mainType.getName(), fldNodes, "closecheckconditiondesc");
    }
    
    /**
     * Builds the same tree as doClickCloseCondition, except that MulBasedataProp is not added to
     * the forbidden reference property types.
     */
    private void doClickExcessTypeCondition()
    {
        BillEntityType mainType = this.getSourceMainType();
        if (mainType == null)
        {
            this.view.showTipNotification(getMultiLConfirmSourceBill());
            return;
        }
        
        String conditionJson = (String)getModel().getValue("excesstypecondition");
        HashSet<String> selectEntitys = WBRuleGetHelper.getSrcCommitEntity(this.model, mainType, true, -1);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setForbidClassType(WBRuleGetHelper.getForbidFieldTypes(model));
        parameter.getSelectedEntity().addAll(selectEntitys);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        this.showConditionForm(conditionJson, mainType.getName(), fldNodes, "excesstypeconditiondesc");
    }
    
    /**
     * Same tree as the close check dialog, reading excesscheckconditon and reporting back under
     * excesscheckconditondesc.
     */
    private void doClickExcessCondition()
    {
        BillEntityType mainType = this.getSourceMainType();
        if (mainType == null)
        {
            this.view.showTipNotification(getMultiLConfirmSourceBill());
            return;
        }
        
        String conditionJson = (String)getModel().getValue("excesscheckconditon");
        HashSet<String> selectEntitys = WBRuleGetHelper.getSrcCommitEntity(this.model, mainType, true, -1);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setForbidClassType(WBRuleGetHelper.getForbidFieldTypes(model));
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        parameter.getSelectedEntity().addAll(selectEntitys);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        this.showConditionForm(conditionJson, mainType.getName(), fldNodes, "excesscheckconditondesc");
    }
    
    /**
     * Refills the success and fail combo items from the chosen entry close field;
     * billCloseFieldChanged does the same for the bill-level fields.
     */
    private void entryCloseFieldChanged()
    {
        WBRuleSetHelper setHelper = this.getSetHelper();
        String entryCloseFieldKey = (String)this.model.getValue("entryclosefieldkey");
        setHelper.fillCloseStatusComboItems(entryCloseFieldKey, "entryclosesuccess", "entryclosefail");
    }
    
    private void billCloseFieldChanged()
    {
        WBRuleSetHelper setHelper = this.getSetHelper();
        String billCloseFieldKey = (String)this.model.getValue("billclosefieldkey");
        setHelper.fillCloseStatusComboItems(billCloseFieldKey, "billclosesuccess", "billclosefail");
    }
    
    /**
     * The combo value is parsed as an int before being mapped to ExcessCheckType. A null, empty or
     * non-numeric value makes Integer.parseInt throw NumberFormatException. Example: the text "1"
     * becomes 1, goes through ExcessCheckType.valueOf, and the result is passed to
     * setExcessVisiable.
     */
    private void excessCheckTypeChanged()
    {
        String excessCheckType = (String)this.model.getValue("excesschecktype");
        ExcessCheckType type = ExcessCheckType.valueOf(Integer.parseInt(excessCheckType));
        WBRuleSetHelper setHelper = this.getSetHelper();
        setHelper.setExcessVisiable(type);
    }
    
    /**
     * The picker gets the tree as JSON under treenodes. The callback id is sourceCtrlKey, which
     * closedCallBack uses to route the chosen property name.
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey)
    {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * Nothing is written for a blank return. The key field gets the returned property name, and
     * the description field its full caption from buildPropFullCaption. Without an entry key both
     * go to the head; with one they go to that entry's current row, read when the dialog returns.
     */
    private void receiveSelectField(BillEntityType mainType, String returnPropName, String entityKey, String sourceCtrlKey, String descFldKey)
    {
        if (StringUtils.isBlank(returnPropName))
        {
            return;
        }
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
        if (StringUtils.isBlank(entityKey))
        {
            getModel().setValue(sourceCtrlKey, returnPropName);
            getModel().setValue(descFldKey, fieldCaption);
        }
        else
        {
            int row = getModel().getEntryCurrentRowIndex(entityKey);
            getModel().setValue(sourceCtrlKey, returnPropName, row);
            getModel().setValue(descFldKey, fieldCaption, row);
        }
    }
    
    /**
     * The existing formula JSON and the field tree are passed as string custom parameters, and the
     * modal's callback id is sourceCtrlKey.
     */
    private void showFormulaForm(String formulaJson, String fieldNodes, String sourceCtrlKey)
    {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * Both cases store the raw formula JSON in the value field first. Head-level results take the
     * description from getDescription().toString(), while entry rows use getExprDesc(). Blank
     * returns change nothing.
     */
    private void receiveFormula(String formulaJson, String entryEntityKey, String formulaFldKey, String descFldKey)
    {
        if (StringUtils.isNotBlank(formulaJson))
        {
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            if (StringUtils.isBlank(entryEntityKey))
            {
                this.getModel().setValue(formulaFldKey, formulaJson);
                this.getModel().setValue(descFldKey, formula.getDescription().toString());
            }
            else
            {
                int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
                this.getModel().setValue(formulaFldKey, formulaJson, row);
                this.getModel().setValue(descFldKey, formula.getExprDesc(), row);
            }
        }
    }
    
    /**
     * The condition JSON is sent under the key formula, the same key the formula dialog uses;
     * entitynumber carries the bill type's name.
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey)
    {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * Deserializes the returned CRCondition to get its expression text, then stores the JSON and
     * that text together. A null entry key targets head fields, used for the close and excess
     * conditions; otherwise the entry's current row is written, read when the dialog returns.
     * Blank returns change nothing.
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey)
    {
        if (StringUtils.isNotBlank(conditionJson))
        {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc();
            if (StringUtils.isBlank(entryEntityKey))
            {
                this.getModel().setValue(conditionFldKey, conditionJson);
                this.getModel().setValue(descFldKey, exprTran);
            }
            else
            {
                int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
                this.getModel().setValue(conditionFldKey, conditionJson, row);
                this.getModel().setValue(descFldKey, exprTran, row);
            }
        }
    }
    
    /**
     * Shared tip for each action that needs the source bill; the target-bill tip is loaded inline
     * in the two target-bill dialogs.
     */
    private String getMultiLConfirmSourceBill()
    {
        return ResManager.loadKDString("请先确定上游源单", "WriteBackRuleEdit_7", BOS_DESIGNER_PLUGIN, new Object[0]);
    }
    
}

/*
 * Runs the field-mapping, run-condition, grouping, business-rule, plug-in and bill-type-map parts
 * of a conversion rule editor form. The owning plugin registers the listeners and forwards
 * property changes, clicks, toolbar item clicks, hyperlink clicks and dialog close callbacks to
 * the matching public entry points here. To open a dialog, a method fills a FormShowParameter with
 * custom params and a CloseCallBack keyed by a control or button key. closedCallBack then uses
 * that same key to route the returned value into the model. Most receivers write into the current
 * row of an entry, so the row that is current when a dialog closes decides where its result lands.
 */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.botp.extcontrol.domain.ExtControlLockDomain;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;

/**
 * 字段值引用策略中，字段事件相关处理类。
 * 
 */
class FieldEventHandler {

	/**
	 * Resource project name passed to ResManager.loadKDString when the localized tip text is
	 * loaded.
	 */
	private static final String BOS_DESIGNER_PLUGIN = "bos-botp-formplugin";
	
	/**
	 * All model reads and writes go through this view's model.
	 */
	private IFormView view;

	/**
	 * Owning plugin. It is the target of every CloseCallBack created here, so dialog results come
	 * back through it to closedCallBack. It also supplies getRuleFormHelper, the source of the
	 * source and target main entity types.
	 */
	private ConvertRuleEdit plugin;

	/**
	 * Not used directly; it is handed unchanged to every SetRuleHelper and GetRuleHelper created
	 * in this class.
	 */
	private ExtControlLockDomain extControlDomain ;


	public FieldEventHandler(IFormView view, ConvertRuleEdit plugin, ExtControlLockDomain extControlDomain) {
		this.view = view;
		this.plugin = plugin;
		this.extControlDomain = extControlDomain ; 
	}

	private IFormView getView() {
		return this.view;
	}
	
	/**
	 * The model is fetched from the view on each call rather than cached, so it always matches the
	 * view's current model.
	 */
	private IDataModel getModel() {
		return this.view.getModel();
	}

	/**
	 * The keys registered here are the ones Click dispatches on: the run-condition description,
	 * the source-field and formula text fields, the six grouping add/delete buttons and the
	 * business-rule description.
	 */
	public void addClickListeners() {
		plugin.addClickListeners(new String[]{"frunconditiondesc"});
		plugin.addClickListeners(new String[]{"fsourcefieldname", "ffieldformuladesc"});
		plugin.addClickListeners(new String[]{"g_billadd","g_billdel","g_entryadd","g_entrydel","g_subentryadd","g_subentrydel"});
		plugin.addClickListeners(new String[]{"br_bizruledesc"});
	}
	
	/**
	 * Hyperlink cells of the field map grid report to the plugin, which forwards them to
	 * hyperLinkClick below.
	 */
	public void addHyperLinkClickListener() {
        EntryGrid fieldMapGrid = (EntryGrid) getView().getControl("fieldmappolicy");
        fieldMapGrid.addHyperClickListener(plugin);        
	}

	/**
	 * Dispatches on the changed property name. Entry-key changes relink the helper and reset the
	 * dependent sub-entry key. Convert-type changes clear values row by row. Keys starting with g_
	 * toggle grouping controls. Emptied description fields clear their hidden backing values. The
	 * base-enable checkbox and auto-save flag refresh UI through a new SetRuleHelper.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if ("ftargetentrykey".equalsIgnoreCase(key)) {
			String targetEntryKey = (String)getModel().getValue("ftargetentrykey");
			SetRuleHelper setRuleHelper = new SetRuleHelper(getView() , plugin, extControlDomain ) ;
			setRuleHelper.changeTgtLinkEntity(targetEntryKey);						
			// Resets the sub-entry key after relinking, so a sub-entry chosen under the previous
			// target entry is not kept.
			getModel().setValue("ftargetsubentrykey", "");
		}
		else if ("fsourceentrykey".equalsIgnoreCase(key)) {
			String sourceEntryKey = (String)getModel().getValue("fsourceentrykey");
			SetRuleHelper setRuleHelper = new SetRuleHelper(getView() , plugin, extControlDomain ) ;
			setRuleHelper.changeSrcLinkEntity(sourceEntryKey);			
			// Same reset for the source side: a source sub-entry chosen under the old source entry
			// is dropped.
			getModel().setValue("fsourcesubentrykey", "");
		}
		else if ("fconverttype".equalsIgnoreCase(key)) {
			// Each changed row is handled separately, so a change that touches several rows clears
			// each of those rows.
			for(ChangeData changeData : e.getChangeSet()) {
				convertTypeChanged(changeData.getRowIndex());
			}
		}
		else if (StringUtils.isNotBlank(key) && key.startsWith("g_")) {
			// Any g_ key reaches groupByChanged, but only the three grouping combo keys cause an
			// effect there.
			groupByChanged(key);
		}
		// 执行条件描述清空时清空执行条件
		else if ("frunconditiondesc".equalsIgnoreCase(key)) {
			// Only rows whose new description is blank get their condition cleared, so typing into
			// the description leaves the stored condition intact.
			doClearFieldValue("fruncondition",  e.getChangeSet());
		}
		// 来源字段清空来源字段实际属性名
		else if ("fsourcefieldname".equals(key)) {
			doClearFieldValue("fsourcefield", e.getChangeSet()) ; 
		}
		// 来源字段公式清空来源字段公式
		else if ("ffieldformuladesc".equals(key)) {
			doClearFieldValue("ffieldformula", e.getChangeSet()) ; 
		}
		else if ("br_bizruledesc".equalsIgnoreCase(key)) {
			// 业务规则变化时，清空业务规则对象。
			// 这里无法区别用户是操作删除按钮，还是直接删除单元格。
			// 所以写独立的业务规则清空字段，以免影响删除按钮的功能。
			doClearFieldValue("br_bizruleitem", e.getChangeSet()) ; 
		}
		else if ("checkbaseenable".equalsIgnoreCase(key)) {
			boolean isEnable = Boolean.parseBoolean(getView().getModel().getValue("checkbaseenable").toString());
			// The multi-select combo is shown or hidden with the checkbox, and its items are
			// filled only when the checkbox is on.
			getView().setVisible(isEnable,new String[] {"mulcombobaseenable"});
			if(isEnable){
				SetRuleHelper helper = new SetRuleHelper(getView() , plugin, extControlDomain);
				helper.fillCheckBaseEnableCombo();
			}
		}
		// 自动推送UI联动
		else if ("fautosave".equalsIgnoreCase(key)) {
			SetRuleHelper helper = new SetRuleHelper(getView() , plugin, extControlDomain);
			helper.setBillPushAttr();
		}
	}
	
	/**
	 * Dispatches a registered click by control key. Each dialog opened from here carries a
	 * CloseCallBack keyed so that closedCallBack can route its result.
	 */
	public void Click(String sourceFldKey) {
		if ("frunconditiondesc".equals(sourceFldKey)) {
			// The condition dialog is seeded with the stored condition JSON. Its field tree holds
			// only the source main entity, with attachment and picture fields removed, which
			// matches the onlyHeadFields flag of true passed below.
			String conditionJson = (String)getModel().getValue("fruncondition");

			MainEntityType mainType = plugin.getRuleFormHelper().getSrcMainType();
			HashSet<String> selectedEntity = new HashSet<String>();
			selectedEntity.add(mainType.getName());
			BillTreeBuildParameter parameter  = new BillTreeBuildParameter(mainType);
			parameter.getForbidClassTypes().add(AttachmentProp.class);
			parameter.getForbidClassTypes().add(PictureProp.class);
			parameter.getSelectedEntity().addAll(selectedEntity);
			TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
			String fldNodes = SerializationUtils.toJsonString(billTreeNode);
			
			showConditionForm(conditionJson, mainType.getName(), true, fldNodes, sourceFldKey);
		}
		else if ("fsourcefieldname".equals(sourceFldKey)) {
			doClickSourceField();
		}
		else if ("ffieldformuladesc".equals(sourceFldKey)) {
			doClickFieldFormula();
		}
		else if (StringUtils.isNotBlank(sourceFldKey) && sourceFldKey.startsWith("g_")) {
			groupByClick(sourceFldKey);
		}
		else if ("br_bizruledesc".equalsIgnoreCase(sourceFldKey)) {
			doClickBizRule();
		}
	}
	
	public void itemClick(ItemClickEvent e) {
		String itemKey = e.getItemKey();
		// Toolbar buttons: the add and modify action buttons open the business-rule dialog, the
		// plug-in buttons delegate to PlugPolicyHelper, and the two bill-type buttons test the
		// mapping or stamp an id on a row.
		if(itemKey.equalsIgnoreCase("btnaddaction")){
			doShowNewBizRule();
		}
		else if(itemKey.equalsIgnoreCase("btnmodifyaction")){
			doClickBizRule();
		}
		else if (itemKey.equalsIgnoreCase("btnaddplug")) {
			PlugPolicyHelper.showAddPlugForm(view, plugin);
		}
		else if (itemKey.equalsIgnoreCase("btnaddjsplug")) {
			PlugPolicyHelper.showAddJSPlugForm(view, plugin);
		}
		else if (itemKey.equalsIgnoreCase("btnmodifyplug")) {
			PlugPolicyHelper.showModifyPlugForm(view, plugin);
		}
		else if(StringUtils.equalsIgnoreCase("bar_billtype_test", itemKey)){
			doTestBillTypeMap();
		}
		else if(StringUtils.equalsIgnoreCase("bar_billtype_newentry", itemKey)){
			// Gives the current bill-type map row a fresh Uuid16 string id.
			int row = getModel().getEntryCurrentRowIndex("billtypemappolicy");
			getModel().setValue("billtypemapitemid", Uuid16.create().toString(), row);
		}
	}
	
    public void hyperLinkClick(HyperLinkClickEvent e) {
    	String fieldKey = e.getFieldName();
    	int row = e.getRowIndex();
    	// Only the clear-source-field link is handled; the clicked row index goes straight to
    	// SetRuleHelper.clearSourceField.
    	if ("fclearsourcefield".equalsIgnoreCase(fieldKey)) {
			SetRuleHelper setRuleHelper = new SetRuleHelper(view , plugin, extControlDomain ) ;
			setRuleHelper.clearSourceField(row);
    	}
    }

	/**
	 * Routes a dialog result by the key given to its CloseCallBack. The btnaddaction key comes
	 * from doShowNewBizRule, br_bizruledesc from doClickBizRule, and keys starting with groupby_
	 * from groupByClick.
	 */
	public void closedCallBack(String sourceFldKey, Object returnData) {
		if ("frunconditiondesc".equals(sourceFldKey)) {
			String json = (String) returnData;
			// An empty entry key makes receiveCondition write the condition and its description to
			// header fields instead of an entry row.
			receiveCondition(json, "", "fruncondition", "frunconditiondesc");
		}
		else if("fsourcefieldname".equals(sourceFldKey)) {
			MainEntityType mainType = plugin.getRuleFormHelper().getSrcMainType();
			receiveSelectField(mainType, (String)returnData, "fieldmappolicy", "fsourcefield", "fsourcefieldname");
		}
		else if("ffieldformuladesc".equals(sourceFldKey)) {
			// This key returns a ListSelectedRowCollection when it comes from the basedata list
			// picker. It returns a JSON string when it comes from the formula, value-by-condition
			// or combo dialogs.
			if (returnData instanceof ListSelectedRowCollection) {
				doReceiceFieldConstant((ListSelectedRowCollection)returnData);
			}
			else {
				doReceiveFieldFormula((String) returnData);
			}
		}
		else if (StringUtils.isNotBlank(sourceFldKey) && sourceFldKey.startsWith("groupby_")) {
			groupAddRow(sourceFldKey, returnData);
		}
		else if ("btnaddaction".equalsIgnoreCase(sourceFldKey)){
			doReceiveNewBizRule((String) returnData);
		}
		else if ("br_bizruledesc".equalsIgnoreCase(sourceFldKey)) {
			doReceiveBizRule((String) returnData);
		}
		else if ("btnaddplug".equalsIgnoreCase(sourceFldKey)) {
			PlugPolicyHelper.receiveNewPlug(view, plugin, returnData);
		}
		else if ("btnaddjsplug".equalsIgnoreCase(sourceFldKey)) {
			PlugPolicyHelper.receiveNewJSPlug(view, plugin, returnData);
		}
		else if ("btnmodifyplug".equalsIgnoreCase(sourceFldKey)) {
			PlugPolicyHelper.receiveModifyPlug(view, plugin, returnData);
		}
	}
	/**
	 * 清空字段值
	 * @param key
	 * @param changeDatas
	 */
	private void doClearFieldValue(String key,  ChangeData[] changeDatas) {
		// Clears the backing field only on rows whose new value is blank; rows given a non-blank
		// value keep their backing value.
		for(ChangeData changeData : changeDatas) {
			if (StringUtils.isBlank(changeData.getNewValue())) {
				getModel().setValue(key, null, changeData.getRowIndex());	
			}
		}
	}
	
	/**
	 * Opens the source-field picker for the current field-map row. It opens only when the row's
	 * convert type is SourceField and its target field resolves to a property of the target main
	 * type; otherwise it returns silently.
	 */
	private void doClickSourceField() {
		MainEntityType targetMainType = plugin.getRuleFormHelper().getTgtMainType();
		String entityKey = "fieldmappolicy";
		String targetFieldKey = "ftargetfield";
		String convertTypeFieldKey = "fconverttype";
		String sourceCtlKey = "fsourcefieldname";
		int row = getModel().getEntryCurrentRowIndex(entityKey);
		//验证是否使用来源字段
		String convertType = (String)getModel().getValue(convertTypeFieldKey, row);
		// Expects the row's convert type to hold a numeric code, since it is compared after
		// Integer.parseInt.
		if (FieldConvertType.SourceField.getValue() != Integer.parseInt(convertType)) {
			return;
		}
		//验证目标字段是否选择
		String targetFieldValue = (String)getModel().getValue(targetFieldKey, row);
		IDataEntityProperty targetProperty = targetMainType.findProperty(targetFieldValue);
		// A null property means the row has no target field, or the target field is unknown, so no
		// picker is shown.
		if (targetProperty == null) {
			return ;
		}
		//获取NodeTree
		MainEntityType sourceMainType = plugin.getRuleFormHelper().getSrcMainType();
		// The target property goes into the build parameter, so the offered source tree depends on
		// the chosen target field. Primary-key fields are included as well.
		BillTreeBuildParameter parameter  = new BillTreeBuildParameter(sourceMainType, null, targetProperty);
		parameter.setIncludePKField(true);
		TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
		//显示选择OjectTree
		showSelectFieldForm(srcBillNode, sourceCtlKey);
	}
	
	/**
	 * The tree is sent as JSON under treenodes to a modal botp_selectfield form. The callback key
	 * is either fsourcefieldname or a groupby_ key, depending on the caller.
	 */
	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
 	    showParameter.setFormId("botp_selectfield");
 	    String nodesJson = SerializationUtils.toJsonString(srcBillNode);
 	    showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
 	    getView().showForm(showParameter);
	}
	
	/**
	 * The dialog returns a property name. The name and its full caption from EntityParseHelper are
	 * written to the header when entityKey is blank, otherwise to the entry's current row. A blank
	 * return, such as a cancelled dialog, changes nothing.
	 */
	private void receiveSelectField(MainEntityType mainType, String returnPropName
			, String entityKey, String sourceCtrlKey, String descFldKey ) {
		if (StringUtils.isBlank(returnPropName)) {
			return;
		}
		String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
		if (StringUtils.isBlank(entityKey)) {
	        getModel().setValue(sourceCtrlKey, returnPropName);
	        getModel().setValue(descFldKey, fieldCaption);
		}
		else {
			int row = getModel().getEntryCurrentRowIndex(entityKey);
			getModel().setValue(sourceCtrlKey, returnPropName, row);
	        getModel().setValue(descFldKey, fieldCaption, row);	
		}
	}
	
	/**
	 * Opens the business-rule dialog with an empty rule JSON. The btnaddaction callback key makes
	 * the result append a new row rather than edit an existing one.
	 */
	private void doShowNewBizRule(){
		String bizRuleJson = "";
 	    FormShowParameter showParameter = new FormShowParameter();
 	    showParameter.setFormId("botp_updatedataservice");
 	    showParameter.getCustomParams().put("crbizruleelement", bizRuleJson);
 	    showParameter.getCustomParams().put("targetentitynumber", plugin.getRuleFormHelper().getTargetEntityNumber());
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "btnaddaction"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
	}	
	/**
	 * Parses the returned rule and appends it as a new bizrulepolicy row that holds its id, its
	 * full JSON and its description.
	 */
	private void doReceiveNewBizRule(String returnData){
		if (StringUtils.isBlank(returnData)){
			return;
		}
		String bizRuleJson = returnData;
		CRBizRuleElement bizRule = SerializationUtils.fromJsonString(bizRuleJson, CRBizRuleElement.class);
		String entityKey = "bizrulepolicy";
    	getModel().createNewEntryRow(entityKey);
    	// The new row is the last one; for example, with two rows before the call, the count
    	// becomes 3 and the row index is 2.
    	int row = getModel().getEntryRowCount(entityKey)-1;
    	getModel().setValue("br_id", bizRule.getId(), row);
    	getModel().setValue("br_bizruleitem", bizRuleJson, row);
    	// The description object is converted with toString before it is stored in the text field.
    	getModel().setValue("br_bizruledesc", bizRule.getDescription().toString(), row);
	}
	
	/**
	 * Edits the rule on the grid's focused row. A focus row of -1 means no row is selected, and a
	 * tip is shown instead. The existing JSON seeds the dialog, and the br_bizruledesc key routes
	 * the result to doReceiveBizRule.
	 */
	private void doClickBizRule(){
		String entityKey = "bizrulepolicy";		
		AbstractGrid grid = getView().getControl(entityKey);
		int row = grid.getEntryState().getFocusRow();
		if (row == -1) {
			getView().showTipNotification(
					ResManager.loadKDString("请选中一行再进行操作。", "ConvertRuleEdit_76", BOS_DESIGNER_PLUGIN));
			return;
		}
		String bizRuleJson = (String)getModel().getValue("br_bizruleitem",row);
		FormShowParameter showParameter = new FormShowParameter();
 	    showParameter.setFormId("botp_updatedataservice");
 	    showParameter.getCustomParams().put("crbizruleelement", bizRuleJson);
 	    showParameter.getCustomParams().put("targetentitynumber", plugin.getRuleFormHelper().getTargetEntityNumber());
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "br_bizruledesc"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
	}
	/**
	 * Overwrites the JSON and description of the current bizrulepolicy row; br_id is not touched.
	 * A blank result, such as a cancelled dialog, changes nothing.
	 */
	private void doReceiveBizRule(String returnData) {
		if (StringUtils.isBlank(returnData)) {
			return ;
		}
		String bizRuleJson = returnData;
		CRBizRuleElement bizRule = SerializationUtils.fromJsonString(bizRuleJson, CRBizRuleElement.class);
		String entityKey = "bizrulepolicy";
		int row = getModel().getEntryCurrentRowIndex(entityKey);
    	getModel().setValue("br_bizruleitem", bizRuleJson, row);
    	getModel().setValue("br_bizruledesc", bizRule.getDescription().toString(), row);		
	}
	
	/**
	 * Picks a value editor for the current field-map row by its convert type. Formula opens the
	 * formula editor and ByCondition opens the value-by-condition editor. CONSTANT opens a
	 * basedata list or a combo item picker depending on the target property. Other types open
	 * nothing.
	 */
	private void doClickFieldFormula() {
		String entityKey = "fieldmappolicy";
		String targetFld = "ftargetfield";
		String convertTypeFld = "fconverttype";
		String formulaFld = "ffieldformula";
		String formulaDescFld = "ffieldformuladesc";
		//获取目标字段
		MainEntityType targetMainType = plugin.getRuleFormHelper().getTgtMainType();
		int row = getModel().getEntryCurrentRowIndex(entityKey);
		String targetPropName = (String)getModel().getValue(targetFld, row);
		IDataEntityProperty targetProperty = targetMainType.findProperty(targetPropName);
		//目标字段必须选择
		if (targetProperty == null || isPropertySupportFieldFormula(targetProperty) == false) {
			return ;
		}
		//获取可用NodeTree
		String billNodeJson = RuleCacheHelper.getSourceBillTreeNode(plugin);
		if (StringUtils.isBlank(billNodeJson)) {
			//取源单所有字段
			MainEntityType sourceMainType = plugin.getRuleFormHelper().getSrcMainType();
			BillTreeBuildParameter parameter  = new BillTreeBuildParameter(sourceMainType);
			parameter.setIncludePKField(true);
			TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
			billNodeJson = RuleCacheHelper.putSourceBillTreeNode(plugin, billTreeNode);
		}		
		String convertType = (String)getModel().getValue(convertTypeFld, row);
		if (FieldConvertType.Formula.getValue() == Integer.parseInt(convertType)) {
			String formula = (String)getModel().getValue(formulaFld, row);
			// A blank stored formula is replaced by the JSON of an empty CRFormula, so the editor
			// always receives formula JSON.
			if (StringUtils.isBlank(formula)) {
				CRFormula crFormula = new CRFormula();
				formula = SerializationUtils.toJsonString(crFormula);
			}
			showFormulaForm(formula, plugin.getRuleFormHelper().getSrcMainType().getName(), billNodeJson, formulaDescFld);
		}
		else if(FieldConvertType.ByCondition.getValue() == Integer.parseInt(convertType)) {
			String formula = (String)getModel().getValue(formulaFld, row);
			// Likewise, an empty CRValByConditions is serialized when the row has no stored value
			// yet.
			if (StringUtils.isBlank(formula)) {
				CRValByConditions valByConditions = new CRValByConditions();
				formula = SerializationUtils.toJsonString(valByConditions);
			}
			showValByConditionForm(formula, billNodeJson, formulaDescFld,targetProperty);
		}
		else if(FieldConvertType.CONSTANT.getValue() == Integer.parseInt(convertType)) {
			// ItemClassProp is tested before BasedataProp, so it gets its own handling even where
			// it could also match the basedata branch.
			if(targetProperty instanceof ItemClassProp) {
				CloseCallBack closeCallBack = new CloseCallBack(plugin, formulaDescFld);
				DynamicObjectCollection dynamicObjects=((DynamicObjectCollection ) getModel().getDataEntity(true).get("fieldmappolicy"));
				CRFormula crFormula=null;
				// Scans all field-map rows for the one whose target field is the item class's type
				// property. The last such row with a non-empty formula wins, and its expression
				// seeds the basedata list. If none is found, the list is opened from the target
				// property itself.
				for(DynamicObject dynamicObject:dynamicObjects){
					if(StringUtils.equals(((ItemClassProp) targetProperty).getTypePropName(), dynamicObject.get("ftargetfield").toString())){
						if(StringUtils.isEmpty((String)dynamicObject.get("ffieldformula"))){
							continue;
						} 
						crFormula=SerializationUtils.fromJsonString((String)dynamicObject.get("ffieldformula"),CRFormula.class);
					}
				}
				if(crFormula!=null){
					SelectBasedataValue.get().showF7List(crFormula.getExpression(), this.getView(), closeCallBack);
				}else{
					SelectBasedataValue.get().showF7List((BasedataProp) targetProperty, this.getView(), closeCallBack);
			}
				}
			else if(targetProperty instanceof BasedataProp) {
				CloseCallBack closeCallBack = new CloseCallBack(plugin, formulaDescFld);
				SelectBasedataValue.get().showF7List((BasedataProp) targetProperty, this.getView(), closeCallBack);
			}
			else if(targetProperty instanceof ComboProp) {
				showComboForm((ComboProp)targetProperty, formulaDescFld);
			}
		}
	}

	/**
	 * Only attachment properties are rejected; every other property type may take a formula.
	 */
	private boolean isPropertySupportFieldFormula(IDataEntityProperty targetProperty) {
		if (targetProperty instanceof AttachmentProp){
			return false;
		}
		return true;
	}

	/**
	 * Builds a CRFormula from the first selected basedata row: the row's name becomes the display
	 * text and its primary key, as a string, becomes the expression. For example, a row with key
	 * 100 is stored with expression "100". Both values are written to the current field-map row.
	 * An empty selection changes nothing.
	 */
	private void doReceiceFieldConstant(ListSelectedRowCollection returnData) {
		if (StringUtils.isBlank(returnData) || returnData.size() == 0) {
			return;
		}
		CRFormula formula = new CRFormula();
		formula.setExprTran(returnData.get(0).getName());
		formula.setExpression(returnData.get(0).getPrimaryKeyValue().toString());
		String json = SerializationUtils.toJsonString(formula);
		String entityKey = "fieldmappolicy";
		String formulaFld = "ffieldformula";
		String formulaDescFld = "ffieldformuladesc";
		if (StringUtils.isBlank(entityKey)) {
	        getModel().setValue(formulaFld, json);
	        getModel().setValue(formulaDescFld, formula.getExprTran());
		}
		else {
			int row = getModel().getEntryCurrentRowIndex(entityKey);
			getModel().setValue(formulaFld, json, row);
	        getModel().setValue(formulaDescFld, formula.getExprTran(), row);	
		}
	}
	
    /**
     * Formula and CONSTANT rows are both parsed as CRFormula, which covers the combo picker result
     * too. Every other type is parsed as CRValByConditions.
     */
    private void doReceiveFieldFormula(String returnData) {
		if (StringUtils.isBlank(returnData)) {
			return;
		}
		String entityKey = "fieldmappolicy";
		String convertTypeFld = "fconverttype";
		String formulaFld = "ffieldformula";
		String formulaDescFld = "ffieldformuladesc";
		int row = getModel().getEntryCurrentRowIndex(entityKey);
		String convertType = (String)getModel().getValue(convertTypeFld, row);
    	if(FieldConvertType.Formula.getValue() == Integer.parseInt(convertType) || FieldConvertType.CONSTANT.getValue() == Integer.parseInt(convertType)) {
    		receiveFormula(returnData, entityKey, formulaFld, formulaDescFld);
    	}
    	else {
    		receiveValByCondition(returnData, entityKey, formulaFld, formulaDescFld);
    	}
	}
    
	/**
	 * Opens the combo item picker modally and passes the property's items under comboProp.
	 */
	private void showComboForm(ComboProp comboProp, String sourceCtrlKey) {
		FormShowParameter showParameter =  new FormShowParameter();
		showParameter.setFormId("ide_comboitemsselect");
		showParameter.getCustomParams().put("comboProp", getComboItems(comboProp));
		showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * Wraps the combo items in ComboToJsonSerializer and serializes them with a DcJsonSerializer
	 * bound to the ComboJsonSerializer type. It returns the map's Items entry when present and
	 * otherwise the raw item list.
	 */
	private Object getComboItems(ComboProp comboProp) {
		List<ValueMapItem> items=comboProp.getComboItems();
		ComboToJsonSerializer comboJson=new ComboToJsonSerializer();
		comboJson.setItems(items);
		List<IDataEntityType> dts = new ArrayList<IDataEntityType>();
		dts.add(OrmUtils.getDataEntityType(ComboItemsEditPlugin.ComboJsonSerializer.class));
		DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo=serializer.serializeToMap(comboJson, null);
		return mapCombo.containsKey("Items")?mapCombo.get("Items"):items;
    }
		
	/**
	 * Serialization holder: the annotation declares the items list as a collection of ValueMapItem
	 * so the serializer can write each item.
	 */
	public static class ComboToJsonSerializer {
		private List<ValueMapItem> items=new ArrayList<ValueMapItem>();
		@CollectionPropertyAttribute(collectionItemPropertyType=ValueMapItem.class)
		public List<ValueMapItem> getItems() {
			return items;
		}
		public void setItems(List<ValueMapItem> items){
			this.items=items;
		}
	}

	
	/**
	 * The formula editor receives the formula JSON, the source entity number, the field tree and
	 * the cached function type XML. Its result returns under sourceCtrlKey.
	 */
	private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
 	    showParameter.setFormId("botp_formula");
 	    showParameter.getCustomParams().put("formula", formulaJson);
 	    showParameter.getCustomParams().put("entitynumber", entityNumber);
 	    showParameter.getCustomParams().put("treenodes", fieldNodes);
 	    String funcsXML = RuleCacheHelper.getFuncsXML(plugin);
 	    showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
 	    getView().showForm(showParameter);
	}
	
	/**
	 * Blank JSON, such as a cancelled dialog, is ignored. Otherwise the JSON is stored and its
	 * getExprDesc text becomes the description, in the header or in the entry's current row.
	 */
	private void receiveFormula(String formulaJson, String entryEntityKey, String formulaFldKey, String descFldKey) {
		if (StringUtils.isNotBlank(formulaJson)) {
			CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
			if (StringUtils.isBlank(entryEntityKey)) {
		        getModel().setValue(formulaFldKey, formulaJson);
		        getModel().setValue(descFldKey, formula.getExprDesc());		        
			}
			else {
				int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
				getModel().setValue(formulaFldKey, formulaJson, row);
				getModel().setValue(descFldKey, formula.getExprDesc(), row);
			}  	        
		}		
	}
	
	/**
	 * Same parameters as the formula editor, plus baseentityid when the target is a basedata
	 * property, so that editor knows the target's basedata entity.
	 */
	private void showValByConditionForm(String json, String fieldNodes, String sourceCtrlKey,IDataEntityProperty targetProperty) {
		FormShowParameter showParameter = new FormShowParameter();
 	    showParameter.setFormId("botp_valbycondition");
 	    showParameter.getCustomParams().put("crvalbyconditions", json);
 	    showParameter.getCustomParams().put("entitynumber", plugin.getRuleFormHelper().getSrcMainType().getName());
 	    showParameter.getCustomParams().put("treenodes", fieldNodes);
 	    if(targetProperty instanceof BasedataProp){
			showParameter.getCustomParams().put("baseentityid", ((BasedataProp)targetProperty).getBaseEntityId());
		}
 	    String funcsXML = RuleCacheHelper.getFuncsXML(plugin);
 	    showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
 	    getView().showForm(showParameter);
	}
	
	/**
	 * Blank JSON changes nothing. Otherwise the JSON and the description of the parsed conditions
	 * are written to the header or to the entry's current row.
	 */
	private void receiveValByCondition(String json, String entryEntityKey, String formulaFldKey, String descFldKey) {
		if (StringUtils.isNotBlank(json)) {
			CRValByConditions valByConditions = SerializationUtils.fromJsonString(json, CRValByConditions.class);
			if (StringUtils.isBlank(entryEntityKey)) {
				getModel().setValue(formulaFldKey, json);
				getModel().setValue(descFldKey, valByConditions.getDescription());		        
			}
			else{
				int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
				getModel().setValue(formulaFldKey, json, row);
				getModel().setValue(descFldKey, valByConditions.getDescription(), row);
			}
		}		
	}
	
    /**
     * The onlyHeadFields flag travels as the string "true" or "false" in the custom params.
     */
    private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String fieldNodes, String sourceCtrlKey) {
    	FormShowParameter showParameter = new FormShowParameter();
 	    showParameter.setFormId("botp_condition");
 	    showParameter.getCustomParams().put("formula", conditionJson);
 	    showParameter.getCustomParams().put("entitynumber", entityNumber);
 	    showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
 	    showParameter.getCustomParams().put("treenodes", fieldNodes);
 	    String funcsXML = RuleCacheHelper.getFuncsXML(plugin);
 	    showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
 	    getView().showForm(showParameter);
	}

	 /**
	  * Blank JSON changes nothing. Otherwise the condition JSON and its getExprDesc text are
	  * stored, in the header when the entry key is blank and in the current row otherwise.
	  */
	 private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
		 if (StringUtils.isNotBlank(conditionJson)) {
			CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
			if (StringUtils.isBlank(entryEntityKey)) {
		        getModel().setValue(conditionFldKey, conditionJson);
		        getModel().setValue(descFldKey, condition.getExprDesc());		        
			}
			else {
				int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
				getModel().setValue(conditionFldKey, conditionJson, row);
				getModel().setValue(descFldKey, condition.getExprDesc(), row);
			}  			 		
	     }
	 }

	/**
	 * Clears the row's values that do not fit its new convert type. A blank type does nothing.
	 * SourceField clears only the formula pair. Every other type clears both the source field pair
	 * and the formula pair, ready for new input.
	 */
	private void convertTypeChanged(int row) {
		String convertType = (String)getModel().getValue("fconverttype", row);
		if (StringUtils.isBlank(convertType)) {
			return;
		}
		//来源字段
		if (FieldConvertType.SourceField.getValue() == Integer.parseInt(convertType)){
            getModel().setValue("ffieldformula", "", row);
            getModel().setValue("ffieldformuladesc", "", row);
		}
		//公式等其他转换方式
		else {
			getModel().setValue("fsourcefield", "", row);
            getModel().setValue("fsourcefieldname", "", row);
			getModel().setValue("ffieldformula", "", row);
            getModel().setValue("ffieldformuladesc", "", row);
		}
	}
	/**
	 * For each grouping level, the entry grid and its add and delete buttons are enabled only when
	 * the combo value equals the string form of the GroupByField mode code.
	 */
	public void groupByChanged(String key){
		if("g_billcombo".equalsIgnoreCase(key)){
			String value=(String)getModel().getValue(key);
			setEnable(String.valueOf(GroupByMode.GroupByField.getValue()).equals(value),"g_billentry"
					,"g_billadd","g_billdel");
		}else if("g_entrycombo".equalsIgnoreCase(key)){
			String value=(String)getModel().getValue(key);
			setEnable(String.valueOf(GroupByMode.GroupByField.getValue()).equals(value),"g_entry"
					,"g_entryadd","g_entrydel");
		}else if("g_subentrycombo".equalsIgnoreCase(key)){
			String value=(String)getModel().getValue(key);
			setEnable(String.valueOf(GroupByMode.GroupByField.getValue()).equals(value),"g_subentry"
					,"g_subentryadd","g_subentrydel");
		}
	}
	/**
     * 设置控件的enable属性
     * @param value
     */
    public void setEnable(Boolean value,String...ctlKeys){
        Map<String,Object> enableMap=new HashMap<String,Object>();
        enableMap.put("policy", "");
        enableMap.put("enable", value);
        enableMap.put("keys", ctlKeys);
		getView().getService(IClientViewProxy.class).addAction("setEnable",enableMap);
    }
	/**
	 * Add buttons open the field picker on a tree of the linked source entities, with primary keys
	 * included and attachment and picture fields left out. Multi-basedata properties are listed as
	 * forbidden reference field types. Delete buttons remove the selected rows of the matching
	 * grouping entry; with no selection nothing is deleted.
	 */
	public void groupByClick(String sourceFldKey){
		switch (sourceFldKey) {
			case "g_billadd":
			case "g_entryadd":
			case "g_subentryadd":
                GetRuleHelper getRuleHelper = new GetRuleHelper(view , plugin, extControlDomain ) ;
                HashSet<String> selectEntitys  = getRuleHelper.getSourceLinkEntitys();
       			BillTreeBuildParameter parameter  = new BillTreeBuildParameter(plugin.getRuleFormHelper().getSrcMainType());
    			parameter.getSelectedEntity().addAll(selectEntitys);
    			parameter.setIncludePKField(true);
    			parameter.getForbidClassTypes().add(AttachmentProp.class);
    			parameter.getForbidClassTypes().add(PictureProp.class);
    			parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
    			//取源单所有字段
    			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
    			String gEntryKey="";
    			if("g_billadd".equals(sourceFldKey)){
    				gEntryKey="g_billentry";
    			}else if("g_entryadd".equals(sourceFldKey)){
    				gEntryKey="g_entry";
    			}else if("g_subentryadd".equals(sourceFldKey)){
    				gEntryKey="g_subentry";
    			}
       			//显示选择OjectTree
       			showSelectFieldForm(srcBillNode, "groupby_"+gEntryKey);
                break;
			case "g_billdel":
			case "g_entrydel":
			case "g_subentrydel":
				String key=groupByDelToEntry(sourceFldKey);
				EntryGrid grid=this.view.getControl(key);
				int[] selectRows = grid.getEntryState().getSelectedRows();
				if(selectRows!=null&& selectRows.length>0){
					getModel().deleteEntryRows(key, selectRows);
				}
				break;
			default:
                break;
        }
	}
	/**
	 * 删除字段键转换为分组分录键
	 * @param delKey
	 * @return
	 */
	public String groupByDelToEntry(String delKey){
		String entryKey="";
		if("g_billdel".equalsIgnoreCase(delKey)){
			entryKey="g_billentry";
		}
		if("g_entrydel".equalsIgnoreCase(delKey)){
			entryKey="g_entry";
		}
		if("g_subentrydel".equalsIgnoreCase(delKey)){
			entryKey="g_subentry";
		}
		return entryKey;
	}
	/**
     * 在退出选择字段表单后调用，向分组设置分录中新增行
     * @param g_entryKey
     * @param returnData
     */
	public void groupAddRow(String g_entryKey,Object returnData){
		// 去掉"groupby_"前缀得到分录键
		String entryKey=g_entryKey.substring(8);
		String fieldKey="";
		String fieldName="";
		MainEntityType srcMainType = plugin.getRuleFormHelper().getSrcMainType();
		if("g_billentry".equals(entryKey)){
			fieldKey="g_billentrykey";
			fieldName="g_billentryname";
		}else if("g_entry".equals(entryKey)){
			fieldKey="g_entrykey";
			fieldName="g_entryname";
		}else if("g_subentry".equals(entryKey)){
			fieldKey="g_subentrykey";
			fieldName="g_subentryname";
		}
		// A blank result means no field was picked, so no row is added.
		if(!StringUtils.isBlank(returnData)){
			String fieldCaption = EntityParseHelper.buildPropFullCaption(srcMainType, (String)returnData);
			// createNewEntryRow returns the index of the new row, and both the field name and its
			// caption are written there.
			int row = getModel().createNewEntryRow(entryKey);
			getModel().setValue(fieldKey, returnData, row);
			getModel().setValue(fieldName, fieldCaption, row);
			
		}
	}
	
	/**
	 * 测试单据类型
	 */
	public void doTestBillTypeMap(){		
		// Returns silently unless both the source and the target main types are set.
		if (plugin.getRuleFormHelper().getSrcMainType() == null) {
			return;
		}
		String sourceEntityNumber = plugin.getRuleFormHelper().getSrcMainType().getName(); 
		if (plugin.getRuleFormHelper().getTgtMainType() == null) {
			return;
		}
		String targetEntityNumber = plugin.getRuleFormHelper().getTgtMainType().getName();
		
		GetRuleHelper helper = new GetRuleHelper(getView(), plugin, extControlDomain);
		ConvertRuleElement rule = new ConvertRuleElement();
		// A scratch ConvertRuleElement collects only the bill-type map policy from the form. The
		// policy is serialized and passed to the test dialog together with both entity numbers. No
		// close callback is set, so nothing comes back.
		helper.getBillTypeMapPolicy(rule);
		String billTypeMapPolicy = SerializationUtils.toJsonString(rule.getBillTypeMapPolicy());		
		FormShowParameter showParameter = new FormShowParameter();
 	    showParameter.setFormId("botp_billtypemaptest");
 	    showParameter.getCustomParams().put("billtypemappolicy", billTypeMapPolicy);
 	    showParameter.getCustomParams().put("sourceentitynumber", sourceEntityNumber);
 	    showParameter.getCustomParams().put("targetentitynumber", targetEntityNumber);
 	    showParameter.getOpenStyle().setShowType(ShowType.Modal);
 	    getView().showForm(showParameter);
	}
	
}

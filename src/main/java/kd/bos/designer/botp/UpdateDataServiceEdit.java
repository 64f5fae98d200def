/*
 * Edits one BOTP business rule (CRBizRuleElement) in a dialog. The rule arrives as JSON in a
 * custom parameter, is loaded into the model when the data is created, and on OK is rebuilt from
 * the model plus an embedded parameter page and returned to the parent as JSON. Choosing an action
 * closes any previous parameter page and opens that action's own form inside the panel. The new
 * page's id is kept in the page cache, so later steps can read its config or close it. The
 * precondition is edited in a modal condition form whose result comes back through the close
 * callback, and that form's field tree is built once and cached.
 */
package kd.bos.designer.botp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.UnitConvertDTO;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.util.CollectionUtils;

public class UpdateDataServiceEdit extends AbstractFormPlugin {

	private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
	public static final String FormId_UpdateDataService = "botp_updatedataservice";

	// 子页面配置参数
	public static final String CustParam_CRBizRuleElement = "crbizruleelement";
	/**
	 * Parsed with Boolean.parseBoolean, so only a non-blank value equal to "true" (any case) hides
	 * the precondition field; any other text leaves it visible.
	 */
	public static final String CustParam_HidePreCondition = "hideprecondition";
	/**
	 * Number of the target entity; both the precondition field tree and the design context passed
	 * to parameter pages are built from its metadata.
	 */
	public static final String CustParam_TargetEntityNumber = "targetentitynumber";

	// 成员key
	private static final String KEY_ACTIONID = "actionid";
	private static final String KEY_PRECONDITION = "precondition";
	private static final String KEY_PRECONDITION_DESC = "preconditiondesc";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_SERVIC_EEDIT_PANEL = "formrulepanel";
	private static final String KEY_BTN_OK = "btnok";
	private static final String KEY_BTN_CANCEL = "btncancel";
	// 子服务编辑页面ID
	private static final String CACHEKEY_SERVICE_PAGEID = "servicepageid";
	/**
	 * Page-cache key for the serialized field tree, so repeated opens of the condition form skip
	 * rebuilding it from metadata.
	 */
	private static final String CACHEKEY_FIELD_NODES = "fieldnodes";

	// 默认动作类型
	private static final String ACTIONID_PLEASE_SELECTONE = "@none";

	/**
	 * Only this action id gets extra checking of its parameters before the rule is returned.
	 */
	private static final String ACTIONID_FILLQTYACTION = "FillQtyAction";

	private static Log log = LogFactory.getLog(UpdateDataServiceEdit.class);

	@Override
	public void initialize() {
		addClickListeners(new String[] { KEY_BTN_OK, KEY_BTN_CANCEL });
		// The precondition description field is clickable; a click opens the condition form
		// instead of allowing free editing.
		addClickListeners(new String[] { KEY_PRECONDITION_DESC });
	}

	// 打开页面
	@Override
	public void afterCreateNewData(final EventObject e) {
		// A blank or missing parameter yields an empty rule, so the dialog also works for creating
		// a new rule.
		CRBizRuleElement bizRule = getInputBizRule();
		setBizRule(bizRule);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 加载与填充
		this.fillActionTypeCombo();
		// Done after binding, because the combo items and visibility are view state rather than
		// model data.
		String hidePreCondition = (String) this.getView().getFormShowParameter()
				.getCustomParam(CustParam_HidePreCondition);
		if (StringUtils.isNotBlank(hidePreCondition)) {
			boolean hide = Boolean.parseBoolean(hidePreCondition);
			if (hide) {
				// 前提条件不可见
				this.getView().setVisible(false, new String[] { KEY_PRECONDITION_DESC });
			}
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		// Only the first change-set row is read, and both values are cast to String, so this
		// handler relies on the changed fields being text fields.
		String oldValue = (String) e.getChangeSet()[0].getOldValue();
		String newValue = (String) e.getChangeSet()[0].getNewValue();
		if (e.getProperty().getName().equalsIgnoreCase(KEY_ACTIONID)) {
			// 1、处理动作改变，切换对应的动作参数配置界面
			final FormRuleActionType actionType = this.getActionType(newValue);
			// No action type is found for the "@none" prompt or an unknown id; the old parameter
			// page is then closed but the description is left unchanged.
			if (actionType == null) {
				this.closeServiceEditForm();
			} else {
				this.getModel().setValue(KEY_DESCRIPTION, actionType.getDesc());
				// A null expression is passed, so the new action's page opens with no saved
				// parameters.
				this.showServiceEditForm(actionType.getFormid(), newValue, oldValue, null);
			}
		} else if (StringUtils.equals(e.getProperty().getName(), KEY_PRECONDITION_DESC)) {
			// Clearing the description text also drops the stored condition JSON, which makes
			// getOutputBizRule set the precondition to null.
			if (StringUtils.isBlank(newValue)) {
				this.getModel().setValue(KEY_PRECONDITION, null);
			}
		}
	}

	// 工具栏/菜单监听事件
	@Override
	public void click(final EventObject evt) {
		Control source = (Control) evt.getSource();
		if (KEY_BTN_OK.equalsIgnoreCase(source.getKey())) {
			// 构建返回值并关闭
			this.closeAndreturnData();
		} else if (KEY_BTN_CANCEL.equalsIgnoreCase(source.getKey())) {
			this.getView().close();
		} else if (source.getKey().equalsIgnoreCase(KEY_PRECONDITION_DESC)) {
			this.showPreConditionForm();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Matches the action id given to the CloseCallBack in showPreConditionForm; other
		// callbacks are ignored here.
		if (closedCallBackEvent.getActionId().equalsIgnoreCase(KEY_PRECONDITION_DESC)) {
			this.receivePreCondition(closedCallBackEvent);
		}
	}

	/**
	 * 提交时机：点击确定。
	 */
	private void closeAndreturnData() {
		// Validation inside getOutputBizRule throws KDBizException, so on bad parameters nothing
		// is returned and the dialog stays open.
		CRBizRuleElement bizRule = this.getOutputBizRule();
		// 返回值
		String json = SerializationUtils.toJsonString(bizRule);
		this.getView().returnDataToParent(json);

		this.getView().close();
	}

	// 从页面传入参数中获取CRBizRuleElement对象
	private CRBizRuleElement getInputBizRule() {
		String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParam_CRBizRuleElement);
		if (StringUtils.isBlank(json)) {
			return new CRBizRuleElement();
		}
		return SerializationUtils.fromJsonString(json, CRBizRuleElement.class);
	}

	// 从表单动态数据及子页面中构建CRBizRuleElement对象
	private CRBizRuleElement getOutputBizRule() {
		// Starts from the input rule, so properties this dialog does not edit are carried through
		// unchanged.
		CRBizRuleElement bizRule = this.getInputBizRule();
		String desc = (String) this.getModel().getValue(KEY_DESCRIPTION);
		// 描述
		bizRule.getDescription().setItem(Lang.defaultLang().toString(), desc);
		// 前提条件
		String preCondJson = (String) this.getModel().getValue(KEY_PRECONDITION);
		// Blank JSON means no precondition; setting null keeps a stale condition from the input
		// rule from surviving.
		if (StringUtils.isNotBlank(preCondJson)) {
			CRCondition preCondition = SerializationUtils.fromJsonString(preCondJson, CRCondition.class);
			bizRule.setPreCondition(preCondition);
		} else {
			// 确保无前提条件时，前提条件对象为null
			bizRule.setPreCondition(null);
		}

		// 动作
		String actionId = (String) this.getModel().getValue(KEY_ACTIONID);
		// When the prompt item is still selected, the action id and run class from the input rule
		// are kept.
		if (!ACTIONID_PLEASE_SELECTONE.equals(actionId)) {
			bizRule.setActionId(actionId);

			// 获得动作类型设置的动作类
			FormRuleActionType actionType = this.getActionType(actionId);
			if (actionType != null) {
				bizRule.setRunActionClass(actionType.getConvertServiceClass());
			}
		}

		// 参数
		String pageId = this.getPageCache().get(CACHEKEY_SERVICE_PAGEID);
		// Parameters are read only when a parameter page is open; otherwise the input rule's
		// parameters are kept.
		if (StringUtils.isNotBlank(pageId)) {
			IFormView serviceView = this.getView().getView(pageId);
			FormViewPluginProxy pluginProxy = serviceView.getService(FormViewPluginProxy.class);
			IBizRuleEditor bizRuleEditor = null;
			// If several plugins implement IBizRuleEditor, the last one in the list supplies the
			// config.
			for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
				if (plugin instanceof IBizRuleEditor) {
					bizRuleEditor = (IBizRuleEditor) plugin;
				}
			}
			if (bizRuleEditor != null) {
				String serviceConfig = bizRuleEditor.getOutConfig();
				// Validation runs before the parameters are stored, so an invalid config never
				// reaches the returned rule.
				this.validateServiceConfig(actionId, serviceConfig);
				bizRule.setParameters(serviceConfig);
			}
		}
		return bizRule;
	}

	/**
	 * 校验参数是否正确
	 * 
	 * @param actionId
	 */
	private void validateServiceConfig(String actionId, String serviceConfig) {
		if (ACTIONID_FILLQTYACTION.equals(actionId)) {
			this.validateFillQtyActionConfig(serviceConfig);
		}
	}

	private void validateFillQtyActionConfig(String serviceConfig) {
		// The config is a JSON object whose "Expression" entry is itself a JSON string holding an
		// array of quantity mappings.
		Map<String, Object> configMap = JSON.parseObject(serviceConfig);
		String configListJson = (String) configMap.get("Expression");
		if (StringUtils.isBlank(configListJson)) {
			throw new KDBizException(ResManager.loadKDString("请选择对应数量字段。", "UpdateDataServiceEdit_1", BOS_BOTP_FORMPLUGIN,
					new Object[0]));
		}

		// A non-blank but empty array, for example "[]", still fails with the same message as a
		// missing Expression.
		List<UnitConvertDTO> unitConvertDTOs = JSON.parseArray(configListJson, UnitConvertDTO.class);
		if (unitConvertDTOs.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择对应数量字段。", "UpdateDataServiceEdit_1", BOS_BOTP_FORMPLUGIN,
					new Object[0]));
		}

		// Every mapping must name both a source and a target quantity field; one incomplete row
		// rejects the whole config.
		for (UnitConvertDTO unitConvertDto : unitConvertDTOs) {
			if (StringUtils.isBlank(unitConvertDto.getSrcQtyField())
					|| StringUtils.isBlank(unitConvertDto.getDistQtyField())) {
				throw new KDBizException(ResManager.loadKDString("对应数量字段配置不正确。", "UpdateDataServiceEdit_2",
						BOS_BOTP_FORMPLUGIN, new Object[0]));
			}
		}
	}

	private void setBizRule(final CRBizRuleElement bizRule) {
		this.getModel().setValue(KEY_DESCRIPTION, bizRule.getDescription().toString());
		// When the rule has no precondition, both precondition fields keep their empty defaults.
		String preCondJson = "";
		if (bizRule.getPreCondition() != null) {
			preCondJson = SerializationUtils.toJsonString(bizRule.getPreCondition());
			this.getModel().setValue(KEY_PRECONDITION, preCondJson);
			this.getModel().setValue(KEY_PRECONDITION_DESC, bizRule.getPreCondition().getExprDesc());
		}

		String actionId = bizRule.getActionId();
		// A blank action id is shown as the prompt item, so the combo never holds an empty value.
		if (StringUtils.isBlank(actionId)) {
			actionId = ACTIONID_PLEASE_SELECTONE;
		}
		this.getModel().setValue(KEY_ACTIONID, actionId);
		FormRuleActionType actionType = this.getActionType(actionId);
		if (actionType != null) {
			// The saved parameters go to the page as its "value" parameter, so the page opens with
			// the existing config.
			this.showServiceEditForm(actionType.getFormid(), actionId, "", bizRule.getParameters());
		}
	}

	// 服务动作变化时，重新加载服务参数配置界面
	private void showServiceEditForm(final String formId, final String serviceTypeId, final String oldserviceTypeId,
			String expression) {
		// Closing first keeps at most one parameter page in the panel and makes the cached page id
		// point to the current one.
		this.closeServiceEditForm();

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(KEY_SERVIC_EEDIT_PANEL);
		formShowParameter.setFormId(formId);
		// The parent form id is passed down, so the child page sees the same designer parent as
		// this dialog.
		formShowParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());

		formShowParameter.getCustomParams().put("serviceTypeId", serviceTypeId);
		formShowParameter.getCustomParams().put("value", expression);
		formShowParameter.getCustomParams().put("InContainer", ShowType.InContainer);

		// The child page receives the target entity's field list, built by buildDesignContext, as
		// its design context.
		formShowParameter.setCustomParam("context", this.buildDesignContext());
		formShowParameter.setCustomParam("metaType", "entitymeta");

		this.getView().showForm(formShowParameter);
		// The id is stored only after showForm, so getOutputBizRule and closeServiceEditForm can
		// find this page later.
		this.getPageCache().put(CACHEKEY_SERVICE_PAGEID, formShowParameter.getPageId());
	}

	// 关闭上次打开的服务参数配置界面
	private void closeServiceEditForm() {
		String pageId = this.getPageCache().get(CACHEKEY_SERVICE_PAGEID);
		if (pageId != null) {
			IFormView serviceView = this.getView().getView(pageId);
			if (serviceView != null) {
				serviceView.close();
				// sendFormAction pushes the child's close action to the client together with this
				// view.
				this.getView().sendFormAction(serviceView);
			}
		}
		// The key is removed even if the view was no longer found, so a stale id is never reused.
		this.getPageCache().remove(CACHEKEY_SERVICE_PAGEID);
	}

	// 显示前提条件配置界面
	private void showPreConditionForm() {
		String conditionJson = (String) this.getModel().getValue(KEY_PRECONDITION);
		// 构建字段树数据
		String entityNumber = (String) this.getView().getFormShowParameter()
				.getCustomParam(CustParam_TargetEntityNumber);
		String fieldNodes = this.getPageCache().get(CACHEKEY_FIELD_NODES);
		if (StringUtils.isBlank(fieldNodes)) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
			// Non-physical fields are included in the tree, and multi-basedata reference
			// properties are excluded from it.
			parameter.setOnlyPhysicsField(false);
			parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
			TreeNode rootNode = EntityParseHelper.buildBillTreeNodes(parameter);
			fieldNodes = SerializationUtils.toJsonString(rootNode);
			this.getPageCache().put(CACHEKEY_FIELD_NODES, fieldNodes);
		}
		// 构建公式编辑界面参数
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_condition");
		// The current condition JSON, possibly null, is passed so the form can open with the
		// existing formula.
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		// 设置关闭后的回调
		showParameter.setCloseCallBack(new CloseCallBack(this, KEY_PRECONDITION_DESC));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	// 接收前提条件配置界面
	private void receivePreCondition(ClosedCallBackEvent e) {
		// A null or blank return, as after cancelling, leaves the current precondition untouched.
		if (e.getReturnData() != null) {
			String preCondJson = (String) e.getReturnData();
			if (StringUtils.isNotBlank(preCondJson)) {
				// The JSON is parsed first to get the readable expression shown in the description
				// field, while the raw JSON is stored as is.
				CRCondition condition = SerializationUtils.fromJsonString(preCondJson, CRCondition.class);
				this.getModel().setValue(KEY_PRECONDITION, preCondJson);
				this.getModel().setValue(KEY_PRECONDITION_DESC, condition.getExprDesc());
			}
		}
	}

	// 获取服务类型
	private FormRuleActionType getActionType(final String actionId) {
		return FormRuleActionTypeCache.geFormRuleActionType(actionId);
	}

	// 填充服务动作下拉菜单
	private void fillActionTypeCombo() {
		// The first item is always the prompt with value "@none", which setBizRule uses when a
		// rule has no action.
		List<ComboItem> comboItems = new ArrayList<ComboItem>(10);
		ComboItem blankItem = new ComboItem();
		blankItem.setValue(ACTIONID_PLEASE_SELECTONE);
		blankItem.setCaption(
				new LocaleString(ResManager.loadKDString("请选择服务类型", "UpdateDataServiceEdit_0", BOS_BOTP_FORMPLUGIN)));
		comboItems.add(blankItem);
		List<FormRuleActionType> formRuleActionTypes = FormRuleActionTypeCache.getAllFormRuleActionTypes();
		ComboItem comboItem;
		for (FormRuleActionType actionType : formRuleActionTypes) {
			// Action types with no convert service class are skipped, since getOutputBizRule takes
			// the run class from that value.
			if (StringUtils.isBlank(actionType.getConvertServiceClass())) {
				continue;
			}
			comboItem = new ComboItem();
			comboItem.setValue(actionType.getId());
			// The caption uses the current language, while the description in getOutputBizRule is
			// stored under the default language.
			comboItem.setCaption(new LocaleString(Lang.get().toString(), actionType.getDesc()));
			comboItems.add(comboItem);
		}

		ComboEdit comboField = getView().getControl(KEY_ACTIONID);
		comboField.setComboItems(comboItems);
	}

	/**
	 * Builds a flat list of maps, one per entity metadata item, with type name, ids, parent id,
	 * key and name, plus base entity and reference properties for basedata fields. Fields that the
	 * tree parameter marks as not visitable are left out. Items that have no matching runtime
	 * property are kept.
	 */
	private List<Map<String, Object>> buildDesignContext() {
		List<Map<String, Object>> metaItems = new ArrayList<Map<String, Object>>(10);
		String entityNumber = (String) this.getView().getFormShowParameter()
				.getCustomParam(CustParam_TargetEntityNumber);
		String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		BillTreeBuildParameter billTreeBuildParameter = new BillTreeBuildParameter(mainType);

		for (EntityItem<?> item : entityMetadata.getItems()) {
			IDataEntityProperty prop = mainType.findProperty(item.getKey());
			if (prop != null && billTreeBuildParameter.isFormDisVisitField(prop)) {
				continue;
			}
			Map<String, Object> entityItem = new HashMap<>();
			entityItem.put("_Type_", item.getClass().getSimpleName());
			entityItem.put("Id", item.getId());
			entityItem.put("ParentId", item.getParentId());
			entityItem.put("Key", item.getKey());
			entityItem.put("Name", item.getName().toString());
			// Any failure while reading basedata details is only logged, and the item is still
			// added without the RefProps entry.
			try {
				if (item instanceof BasedataField) {
					entityItem.put("BaseEntityId", ((BasedataField) item).getBaseEntityId());
					List<RefProp> refProps = ((BasedataField) item).getRefProps();
					if (CollectionUtils.isNotEmpty(refProps)) {
						List<LinkedHashMap<String, String>> list = new ArrayList<>(refProps.size());

						for (RefProp refProp : refProps) {
							if (refProp == null) {
								continue;
							}
							LinkedHashMap<String, String> hashMap = new LinkedHashMap<>(2);
							hashMap.put("_Type", "RefProp");
							hashMap.put("Name", refProp.getName());
							list.add(hashMap);
						}
						// The list is serialized and parsed back, so RefProps is stored as a
						// fastjson JSONArray rather than a Java list.
						entityItem.put("RefProps", JSONArray.parseArray(JSON.toJSONString(list)));
					}
				}
			} catch (Exception e) {
				log.error(e);
			}

			metaItems.add(entityItem);
		}
		return metaItems;
	}
}

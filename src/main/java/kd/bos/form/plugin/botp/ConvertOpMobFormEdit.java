/*
 * Runs a mobile "select from source" wizard for a document conversion in three steps: pick a
 * source bill, pick one of its visible conversion rules, then pick rows in a mobile list. The
 * source-bill and rule choices are radio buttons built at runtime from the ConvertOpParameter that
 * the parent passes as a JSON custom param. The page cache carries the chosen bill, the rule and
 * the list configuration between requests, and initialize rebuilds the list from it. The
 * conversion service's beforeDraw check supplies the list filter, and the selected rows go back to
 * the parent. When hideDrawForm is set, the first two steps are skipped and defaults from the
 * parameter are used.
 */
package kd.bos.form.plugin.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.BillParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Steps;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * Acts as a list-selection listener: registerListener subscribes it to the mobile list, so
 * endSelect receives the rows the user picks.
 */
public class ConvertOpMobFormEdit extends AbstractFormPlugin implements PullRefreshListener, ListSelectedListener {
	
	private  static Log log = LogFactory.getLog(ConvertOpMobFormEdit.class);
	/**
	 * Page-cache keys. RULEID_LIST holds the JSON list of rule radios added in step 1. SOURCE_BILL
	 * and RULE_ID hold the user's choices. MOB_FORM_SHOW_PARAMETER holds the JSON list
	 * configuration that doBeforeDraw writes and initialize reads.
	 */
	private static final String RULEID_LIST = "ruleIdList";
	private static final String SOURCE_BILL = "sourceBill";
	private static final String RULE_ID = "ruleId";
	private static final String MOB_FORM_SHOW_PARAMETER = "mobFormShowParameter";
	private static final String STEPSAP = "stepsap";
	/**
	 * Keys of the list configuration. They are shared by doBeforeDraw (writer) and both
	 * initMobileList overloads (readers), so renaming one side breaks the other.
	 */
	private static final String FILTER_PARAMETER = "listFilterParameter";
	private static final String PRIMARY_FIELD = "primaryField";
	private static final String SECOND_FIELD = "secondField";
	private static final String ICON_FIELD = "iconField";
	private static final String SHOW_MODAL = "showModal";
	private static final String PAGE_ROW = "pageRow";
	private static final String SHOW_FREQUENT = "showFrequent";
	
	
	/**
	 * Keys of wizard buttons and containers whose visibility each step toggles.
	 */
	private static final String CANCEL = "cancel";
	private static final String UPSTEP_1 = "upstep1";
	private static final String NEXTSTEP_1 = "nextstep1";
	private static final String CREATE = "create";
	private static final String UPSTEP_2 = "upstep2";
	private static final String NEXTSTEP_2 = "nextstep2";
	private static final String MTOOLBARAP = "mtoolbarap";
	private static final String FLEXPANELAP = "flexpanelap";
	private static final String MOBILELISTAP = "mobilelistap";
	
	/**
	 * CARDENTRYROW hosts the source-bill radios and CARDENTRYROW1 hosts the rule radios.
	 * ENTRYENTITY and ENTRYENTITY1 are the entries shown in steps 0 and 1.
	 */
	private static final String ENTRYENTITY = "entryentity";
	private static final String ENTRYENTITY1 = "entryentity1";
	private static final String CARDENTRYROW = "cardentryrowap";
	private static final String CARDENTRYROW1 = "cardentryrowap1";
	
	/**
	 * Radio group names. Every generated radio joins one of these groups, and the code reads the
	 * group's model value as the chosen bill number or rule id.
	 */
	private final String RADIOGROUPFIELD = "radiogroupfield";
	private final String RADIOGROUPFIELD1 = "radiogroupfield1";
	private static final String CUSTPARAM_OPPARAM = "opparam";
	private static final String  PANELRADIO1 = "panelradio1";
	private static final String HIDEDRAWFORM = "hideDrawForm";
	/**
	 * Lazily filled by getConvertOpParamter. Once set, the same object is returned and mutated for
	 * the rest of this plugin instance.
	 */
	private ConvertOpParameter opParameter;
	private static final String BOS_FORM_BUSINESS = "bos-botp-formplugin";
	
	@Override
	public void initialize() {
		super.initialize();
		String sourceBill = getPageCache().get(SOURCE_BILL);
		String ruleId = getPageCache().get(RULE_ID);
		String paramStr = getPageCache().get(MOB_FORM_SHOW_PARAMETER);
		// All three cache entries exist only after step 2 has succeeded, so the list is rebuilt
		// from the cached JSON map instead of from the form's show parameter.
		if(StringUtils.isNotBlank(sourceBill)
				&&StringUtils.isNotBlank(ruleId)
				&& StringUtils.isNotBlank(paramStr)) {
			Map<String, Object> mobParamMap = SerializationUtils.fromJsonString(paramStr,Map.class);
			initMobileList(sourceBill, mobParamMap);
		}else {
			// Otherwise the list is configured for the parameter's default source bill from the
			// custom params of this form's own show parameter, where the filter arrives as a
			// serialized string.
			String defSourceBill = getConvertOpParamter().getDefSourceBill();
			FormShowParameter param= getView().getFormShowParameter();
			initMobileList(defSourceBill,param,true);
			
			
		}
		
	}

	
	/**
	 * isInit selects how FILTER_PARAMETER is read: as a string to deserialize (this form's show
	 * parameter), or as the ListShowParameter object that doBeforeDraw places in the
	 * MobileFormShowParameter.
	 */
	private void initMobileList(String formId,FormShowParameter parameter,boolean isInit) {
		ListShowParameter listFilterParameter;
		if(isInit) {
			String listFilterParameterString = (String)parameter.getCustomParam(FILTER_PARAMETER);
			listFilterParameter = getListFilterParameter(listFilterParameterString);
		}else {
			listFilterParameter =(ListShowParameter) parameter.getCustomParam(FILTER_PARAMETER);
		}
		String primaryField = (String)parameter.getCustomParam(PRIMARY_FIELD);
		String secondField = (String)parameter.getCustomParam(SECOND_FIELD);
		String iconField = (String)parameter.getCustomParam(ICON_FIELD);
		Object modal = parameter.getCustomParam(SHOW_MODAL);
		// A missing SHOW_MODAL or SHOW_FREQUENT means false. doBeforeDraw never sets
		// SHOW_FREQUENT, so on that path showFrequent is always false.
		boolean showModal = modal == null? false:(Boolean)modal;
		
		int pageRow =(Integer)parameter.getCustomParam(PAGE_ROW);
		Object isShowFrequent = parameter.getCustomParam(SHOW_FREQUENT);
		boolean showFrequent = isShowFrequent == null? false:(Boolean)isShowFrequent;
		showMobileList(formId, listFilterParameter, primaryField, secondField, iconField, showModal, pageRow,
				showFrequent);
	}


	/**
	 * Reads the map that doBeforeDraw cached. Its filter entry is the string produced by
	 * serializeListShowParameter, so it is deserialized with the matching type list.
	 */
	private void initMobileList(String formId,Map<String, Object> mobParamMap) {
		String listFilterParameterStr =(String) mobParamMap.get(FILTER_PARAMETER);
		ListShowParameter listFilterParameter = getListFilterParameter(listFilterParameterStr);
		
		String primaryField = (String) mobParamMap.get(PRIMARY_FIELD);
		String secondField = (String) mobParamMap.get(SECOND_FIELD);
		String iconField =  (String)mobParamMap.get(ICON_FIELD);
		Object modal = mobParamMap.get(SHOW_MODAL);
		boolean showModal = modal == null? false:(Boolean)modal;
		
		int pageRow =(Integer) mobParamMap.get(PAGE_ROW);
		Object isShowFrequent = mobParamMap.get(SHOW_FREQUENT);
		boolean showFrequent = isShowFrequent == null? false:(Boolean)isShowFrequent;
		showMobileList(formId, listFilterParameter, primaryField, secondField, iconField, showModal, pageRow,
				showFrequent);
	}


	/**
	 * Pushes every setting onto the mobile list control. Multi-selection follows the filter
	 * parameter's isMultiSelect.
	 */
	private void showMobileList(String formId, ListShowParameter listFilterParameter, String primaryField,
			String secondField, String iconField, boolean showModal, int pageRow, boolean showFrequent) {
		MobileList mobileList = (MobileList) this.getControl(MOBILELISTAP);
		mobileList.setMulti(listFilterParameter.isMultiSelect());
		mobileList.setBillFormId(formId);
		mobileList.setListShowParameter(listFilterParameter);
		mobileList.setPrimaryField(primaryField);
		mobileList.setSecondField(secondField);
		mobileList.setIconField(iconField);
		mobileList.setShowModal(showModal);
		mobileList.setPageRow(pageRow);
		mobileList.setShowFrequent(showFrequent);
	}

	/**
	 * Dispatches on the clicked control's key. The keys differ, so at most one of the branches
	 * below runs per click.
	 */
	@Override
	public void click(EventObject evt){
		super.click(evt);
		Control srcCtrl = (Control) evt.getSource();
		if(NEXTSTEP_1.equalsIgnoreCase(srcCtrl.getKey())) {
			setStep(1);
			opParameter =  getConvertOpParamter();
			String entityNumber = (String)getModel().getValue(RADIOGROUPFIELD);
			if(StringUtils.isBlank(entityNumber)) {
				getView().showErrorNotification(ResManager.loadKDString("请选择源单据。", "ConvertOpMobFormEdit_0", "bos-botp-formplugin", new Object[0]));
				return;
			}
			// Stored so step 2 and later requests know the chosen bill even after the radios are
			// rebuilt.
			getPageCache().put(SOURCE_BILL, entityNumber);
			// Builds radios only for the selected bill's visible rules and appends them to
			// CARDENTRYROW1. createRuleFlexPanel also caches their ids for removal by UPSTEP_1.
			FlexPanelAp flexPanelAp = createRuleFlexPanel(entityNumber);
			creatRadioPanel(flexPanelAp, CARDENTRYROW1);
			
			getView().setVisible(Boolean.FALSE, ENTRYENTITY,CANCEL,NEXTSTEP_1,CREATE,UPSTEP_2);
			getView().setVisible(Boolean.TRUE, ENTRYENTITY1,UPSTEP_1,NEXTSTEP_2);
			
			
		}
		if(NEXTSTEP_2.equalsIgnoreCase(srcCtrl.getKey())) {
			setStep(2);
			// Value of the rule radio group, i.e. the id of the chosen rule.
			String ruleNumber = (String)getModel().getValue(RADIOGROUPFIELD1);
			if(StringUtils.isBlank(ruleNumber)) {
				getView().showErrorNotification(ResManager.loadKDString("请选择转换规则。", "ConvertOpMobFormEdit_1", "bos-botp-formplugin", new Object[0]));
				return;
			}
			getPageCache().put(RULE_ID, ruleNumber);	
			opParameter = getConvertOpParamter();
			String sourceBill =getPageCache().get(SOURCE_BILL);
			// The bill comes from the page cache, not the radio, so a cache without SOURCE_BILL is
			// rejected here.
			if(sourceBill == null) {
				 log.error("please select sourcebill...");
				getView().showErrorNotification(ResManager.loadKDString("请选择源单据。", "ConvertOpMobFormEdit_0", "bos-botp-formplugin", new Object[0]));
				return ;
			}
			
			// Returns null when the beforeDraw check fails; the message has then already been
			// shown to the user.
			MobileFormShowParameter mobFormShowParameter = doBeforeDraw(sourceBill, ruleNumber, opParameter);
			// the error has already been shown when the draw check fails
			if(mobFormShowParameter == null) {
				return;
			}
			initMobileList(sourceBill, mobFormShowParameter, false);
			// The choices are recorded as the parameter's defaults so the parent can reuse them.
			opParameter.setDefSourceBill(sourceBill);
			opParameter.setDefRuleId(ruleNumber);
			
			// The updated parameter is written as JSON into the parent view's page cache under the
			// key passed as callBackActionId. This is how the parent learns the chosen bill and
			// rule.
			String callBackActionId = (String) this.getView().getFormShowParameter().getCustomParam("callBackActionId");
			IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
			pageCache.put(callBackActionId, SerializationUtils.toJsonString(opParameter));
			getView().setVisible(Boolean.TRUE, FLEXPANELAP);
			getView().updateView(FLEXPANELAP);
			// Only the list panel stays visible; the wizard entries and toolbar are hidden.
			getView().setVisible(Boolean.FALSE, ENTRYENTITY1, CANCEL,UPSTEP_1,NEXTSTEP_1,CREATE,UPSTEP_2,NEXTSTEP_2,MTOOLBARAP);
			getModel().updateCache();
		}
		// Returning to step 0 removes each rule radio added in step 1, by the keys saved in
		// RULEID_LIST. Without this, a second pass through step 1 would append duplicates.
		if(UPSTEP_1.equalsIgnoreCase(srcCtrl.getKey())) {
			Container radioPanel = (Container) getView().getControl(CARDENTRYROW1);
			String ruleIds = getPageCache().get(RULEID_LIST);
			List<String> ruleIdList = (List<String>) SerializationUtils.fromJsonString(ruleIds, List.class);
			for(String ruleId : ruleIdList) {
				radioPanel.deleteControls(new String[] {ruleId});
			}
			setStep(0);
			getView().setVisible(Boolean.FALSE, FLEXPANELAP,ENTRYENTITY1,UPSTEP_1,CREATE,UPSTEP_2,NEXTSTEP_2);
			getView().setVisible(Boolean.TRUE, ENTRYENTITY,CANCEL,NEXTSTEP_1);
			getView().updateView(MTOOLBARAP);
			getView().updateView(ENTRYENTITY1);
			getModel().setDataChanged(true);
			getModel().updateCache();
			
		}
		// Only logs the current radio values; no document is created here.
		if(CREATE.equalsIgnoreCase(srcCtrl.getKey())) {
			String entityNumber = (String)getModel().getValue(RADIOGROUPFIELD);
			String ruleNumber = (String)getModel().getValue(RADIOGROUPFIELD1);
			log.info("移动选单-源单编码："+entityNumber+", 转换规则ID："+ruleNumber);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The source-bill radios are built on every bind, one per bill in the parameter.
		FlexPanelAp flexPanel = createTypeFlexPanel();
		creatRadioPanel(flexPanel, CARDENTRYROW);
		getModel().updateCache();
		// In hidden mode the defaults stand in for the user's choices. They are cached exactly as
		// steps 1 and 2 would cache them, and the list is shown at once.
		if(isHideDrawForm()) {
			String defSourceBill = getConvertOpParamter().getDefSourceBill();
			String defRuleId = getConvertOpParamter().getDefRuleId();
			getPageCache().put(SOURCE_BILL, defSourceBill);
			getPageCache().put(RULE_ID, defRuleId);
			getView().setVisible(Boolean.FALSE, STEPSAP,UPSTEP_1,UPSTEP_2,ENTRYENTITY,ENTRYENTITY1,NEXTSTEP_1,NEXTSTEP_2,MTOOLBARAP);
			getView().setVisible(Boolean.TRUE, FLEXPANELAP);
			getView().updateView(FLEXPANELAP);
			// opParameter is non-null here because createTypeFlexPanel already loaded it through
			// getConvertOpParamter.
			MobileFormShowParameter mobFormShowParameter = doBeforeDraw(defSourceBill, defRuleId, opParameter);
			if(mobFormShowParameter != null) {
				initMobileList(defSourceBill, mobFormShowParameter, false);
			}
		}else {
			setStep(0);
			getView().setVisible(Boolean.FALSE, FLEXPANELAP,UPSTEP_1,CREATE,UPSTEP_2,NEXTSTEP_2);
			getView().setVisible(Boolean.TRUE, CANCEL,NEXTSTEP_1);
		}
		// When the parameter names a source default, both radio groups are preselected with it and
		// its rule.
		if(StringUtils.isNotBlank(getConvertOpParamter().getSrcDefSourceBill())) {
			getModel().setValue(RADIOGROUPFIELD,getConvertOpParamter().getSrcDefSourceBill());
			getModel().setValue(RADIOGROUPFIELD1, getConvertOpParamter().getSrcDefRuleId());
		}

	}

	/**
	 * createControl turns the design-time panel into runtime metadata. Only its "items" list, the
	 * radio controls, is added to the card entry row, not the panel itself.
	 */
	private void creatRadioPanel(FlexPanelAp dynamicPanel,String cardentryrow) {
		Container radioPanel = (Container)getView().getControl(cardentryrow);
		Map<String,Object> runtimeMeta =  dynamicPanel.createControl();
		List<Map<String,Object>> runtimeRadios = (List<Map<String,Object>>) runtimeMeta.get("items");
		radioPanel.addControls(runtimeRadios);

	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MobileList mobileList = (MobileList) this.getControl(MOBILELISTAP);
		mobileList.addListSelectedListener(this);
		// These literal keys equal the NEXTSTEP_1, NEXTSTEP_2, CANCEL, UPSTEP_1 and UPSTEP_2
		// constants.
		this.addClickListeners(new String[]{"nextstep1","nextstep2","cancel","upstep1","upstep2",CREATE});
	}


	@Override
	public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Reads the changed property's name and discards it.
		e.getProperty().getName();
	}
	
	/**
	 * First call parses the "opparam" custom param. If it is blank, it falls back to an empty
	 * parameter of type Push. Later calls return the same cached object.
	 */
	private ConvertOpParameter getConvertOpParamter() {
		if(opParameter ==null) {
			String opParamJson =(String) getView().getFormShowParameter().getCustomParam(CUSTPARAM_OPPARAM);
			if(StringUtils.isNotBlank(opParamJson)) {
				opParameter = SerializationUtils.fromJsonString(opParamJson, ConvertOpParameter.class);
			}else {
				opParameter = new ConvertOpParameter();
				opParameter.setOpType(ConvertOpType.Push);
			}
			
		}
		
		return opParameter;
	}
	
	/**
	 * Only a Boolean TRUE custom param enables hidden mode. A missing value or any other object,
	 * including the string "true", leaves it off.
	 */
	private boolean isHideDrawForm() {
		return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam(HIDEDRAWFORM));
	}
	
	/**
	 * Produces one radio per ConvertBill. Each radio's id, key and item are the bill's entity
	 * number, and all radios share the RADIOGROUPFIELD group.
	 */
	private FlexPanelAp createTypeFlexPanel() {
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey(PANELRADIO1);
		ConvertOpParameter convertOpParamter = getConvertOpParamter();
		List<ConvertBill> convertBills = convertOpParamter.getBills();
		for(ConvertBill convertBill : convertBills) {
			String id = UUID.randomUUID().toString();
			String entityNumber = convertBill.getEntityNumber();
			String entityName = convertBill.getEntityName();
			CardEntryFieldAp radioAp = getRadioField(entityNumber, entityName, RADIOGROUPFIELD);
			
			headPanelAp.getItems().add(radioAp);
		}
		
		return headPanelAp;
	}
	

	/**
	 * Only bills whose number equals the selection contribute. Bills with null or empty rule lists
	 * and rules that are not visible are skipped. Example: rules A (visible) and B (hidden) give a
	 * single radio A and the cached list ["A"]. The cache entry is overwritten on every call, even
	 * with an empty list.
	 */
	private FlexPanelAp createRuleFlexPanel(String entityNumber_sel) {
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey(PANELRADIO1);
		ConvertOpParameter convertOpParamter = getConvertOpParamter();
		List<ConvertBill> convertBills = convertOpParamter.getBills();
		List<String> ruleIdList = new ArrayList<String>(10);
		for(ConvertBill convertBill : convertBills) {
			String entityNumber = convertBill.getEntityNumber();
			if(entityNumber_sel.equals(entityNumber)) {
				List<ConvertOpRule> rules = convertBill.getRules();
				if(rules == null || rules.size() <=0)	{
					continue;
				}
				for(ConvertOpRule rule : rules) {
					if(!rule.isVisibled()) {
						continue;
					}
					String ruleId = rule.getRuleId();
					String ruleName = rule.getRuleName();
					CardEntryFieldAp radioAp = getRadioField(ruleId, ruleName, RADIOGROUPFIELD1);
					
					headPanelAp.getItems().add(radioAp);
					ruleIdList.add(ruleId);
					// Sets the model item for the new rule radio to 0 as it is added.
					getModel().setItemValueByID(ruleId, 0);
				}
				
			}

		}
		
		getPageCache().put(RULEID_LIST, SerializationUtils.toJsonString(ruleIdList));
		return headPanelAp;
	}
	
	
	/**
	 * The same id serves as control id, key and radio item value, which is why the group's value
	 * is the bill number or rule id. Each row is 48px high, full width and fires update events.
	 */
	private CardEntryFieldAp getRadioField(String id,String name,String radioGroup) {
		CardEntryFieldAp fieldAp = new CardEntryFieldAp();
		fieldAp.setId(id);
		fieldAp.setKey(id);
		fieldAp.setName(new LocaleString(name));
		fieldAp.setHeight(new LocaleString("48px"));
		fieldAp.setWidth(new LocaleString("100%"));
		fieldAp.setFireUpdEvt(true);
		fieldAp.setAutoWrap(false);
		RadioField rf = new RadioField();
		rf.setId(id);
		rf.setKey(id);
		rf.setName(new LocaleString(name));
		rf.setItems(id);
		rf.setGroup(radioGroup);
		fieldAp.setField(rf);
		return fieldAp;
		
	}

	/**
	 * When a form opened from here closes, this form closes as well.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		getView().close();
	}
	
	/**
	 * Moves the step indicator to the given index (0, 1 or 2) with status "process".
	 */
	private void setStep(int step) {
		Steps steps =(Steps) this.getControl(STEPSAP);
		Map<String,Object> currentStepMap = new HashMap<String, Object>();
		currentStepMap.put("currentStep", step);
		currentStepMap.put("currentStatus", "process");
		steps.setCurrentStep(currentStepMap);
	 

	}
	
	/**
	 * Deserializes with the same four registered types as serializeListShowParameter. The two
	 * lists must stay in step, or the round trip through the page cache fails.
	 */
	private ListShowParameter getListFilterParameter(String serializeString) {
	    List<IDataEntityType> dataEntityTypes = new ArrayList<IDataEntityType>(10);
	    
	    dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
	    dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
	    dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
	    dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
	    DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
	    return (ListShowParameter)dcJsonSerializer.deserializeFromString(serializeString, null);
	}


	/**
	 * The picked rows go straight back to the parent view, and then this form closes.
	 */
	@Override
	public void endSelect(EndSelectEvent evt) {
		
		getView().returnDataToParent(evt.getData());
		getView().close();
		
	}
	
	
	/**
	 * Asks the conversion service whether the source can be drawn with the given rule. On success,
	 * it builds the list filter and display settings for the mobile list. It also caches a
	 * serializable copy of them for initialize.
	 */
	private MobileFormShowParameter doBeforeDraw(String sourceEntityNumber,String ruleId, ConvertOpParameter opParameter) {
		BeforeDrawArgs args = new BeforeDrawArgs();
		args.setSourceEntityNumber(sourceEntityNumber);
		args.setTargetEntityNumber(opParameter.getEntityNumber());
		args.setTargetPageId(opParameter.getTargetBillPageId());
		args.setRuleId(ruleId);
		// These duplicate-removal flags are taken unchanged from this form's custom params, as
		// Boolean values.
		args.setDuplicateRemove((Boolean) getView().getFormShowParameter().getCustomParam("duplicateremove"));
		args.setDuplicateEntryRemove((Boolean) getView().getFormShowParameter().getCustomParam("duplicateentryremove"));
		args.getCustomParams().putAll(opParameter.getCustomParams());
		ConvertOperationResult opResult = ConvertServiceHelper.beforeDraw(args);
		BeforeDrawOpResult result = (BeforeDrawOpResult)opResult;
		// 不成功的场合，显示错误消息到页面上
		if (!result.isSuccess())
		{
			this.getView().showErrorNotification(result.getMessage());
			return null;
		}
		String filter = result.getDrawFilter();
		// 指定了选单布局时使用该布局，否则使用源单
		String sourceFormId = StringUtils.isNotBlank(result.getDrawSourceLayout()) ? result.getDrawSourceLayout() : sourceEntityNumber;
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(sourceFormId, true);
		showParameter.getCustomParams().put("isIgnoreLicense", true);
		showParameter.getListFilterParameter().setQFilter(filter);

		// Only the last entry of the returned entity list is used as the list's selected entity,
		// and row merging is turned off when one is set.
		if (result.getDrawSelectedEntity().size() > 0) {
			String selectEntity = result.getDrawSelectedEntity().get(result.getDrawSelectedEntity().size() - 1);
			showParameter.getListFilterParameter().setSelectEntity(selectEntity);
			showParameter.getCustomParams().put("ismergerows", Boolean.valueOf(false));
		}
		
		 //如果单据有组织，设置过滤用的组织
	        if (result.getSrcMainOrgId() != null)
	        {
	            showParameter.setIsolationOrg(true);
	            showParameter.setUseOrgId(result.getSrcMainOrgId());
	        }
	        else
	        {
	        	showParameter.setIsolationOrg(false); 
	        }
		
		
		
		// Display fields come from the source bill's mobile list F7 configuration.
		BillParam billParam = ParameterHelper.getBillParam(sourceEntityNumber);
		String primaryField = billParam.getMobileListF7Config().getPrimaryField();
		String secondField = billParam.getMobileListF7Config().getSecondField();
		String iconField = billParam.getMobileListF7Config().getIconField();
		boolean showModel = billParam.getMobileListF7Config().isShowModal();
		int pageRow = billParam.getMobileListF7Config().getPageRow();
		
		// Without a configured primary field, the bill number and main organization fields of the
		// source entity are used. The icon field keeps its configured value.
		if (StringUtils.isBlank(primaryField)) {
			BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(sourceEntityNumber);
			primaryField = srcMainType.getBillNo();
			secondField = srcMainType.getMainOrg();
		}
		MobileFormShowParameter para = new MobileFormShowParameter();
		Map<String,Object> paramMap = new HashMap<>();
		para.setCaption(MOB_FORM_SHOW_PARAMETER);
		// Floating is the default, replaced by Modal when the configuration asks for a modal list.
		para.getOpenStyle().setShowType(ShowType.Floating);
		if(showModel) {
			para.getOpenStyle().setShowType(ShowType.Modal);
		}
		// Two copies are kept. The returned parameter holds the live ListShowParameter for
		// immediate use. The cached map holds its serialized string, because the page cache stores
		// JSON.
		para.setCustomParam(FILTER_PARAMETER, showParameter);
		para.setCustomParam(PRIMARY_FIELD, primaryField);
		para.setCustomParam(SECOND_FIELD, secondField);
		para.setCustomParam(ICON_FIELD, iconField);
		para.setCustomParam(SHOW_MODAL, showModel);
		para.setCustomParam(PAGE_ROW, pageRow);
		paramMap.put(FILTER_PARAMETER, serializeListShowParameter(showParameter));
		paramMap.put(PRIMARY_FIELD, primaryField);
		paramMap.put(SECOND_FIELD, secondField);
		paramMap.put(ICON_FIELD, iconField);
		paramMap.put(SHOW_MODAL, showModel);
		paramMap.put(PAGE_ROW, pageRow);
		getPageCache().put(MOB_FORM_SHOW_PARAMETER, SerializationUtils.toJsonString(paramMap));
		return para;
		
	}
	
	/**
	 * Serializes with the same registered types that getListFilterParameter uses to read it back.
	 */
	private String serializeListShowParameter(ListShowParameter listShowParameter) {
	    List<IDataEntityType> dataEntityTypes = new ArrayList<IDataEntityType>();
	    
	    dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
	    dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
	    dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
	    dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
		   
		DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
	    return dcJsonSerializer.serializeToString(listShowParameter, null);
	}
	
}

/*
 * Backs the form that edits one write-back rule. It loads the rule named by the "ruleid" custom
 * parameter, or builds a blank rule owned by the current user's developer. It pushes the rule's
 * element into the form through a set helper and keeps a JSON copy in the page cache. Clicks,
 * property changes and closed callbacks go to a lazily built event handler, except the save item,
 * which doSave handles: it reads the cached rule, copies form values back, validates, writes,
 * logs, then re-caches. The helpers, the handler and both extension domains share one lock domain,
 * and both domains read the rule's developer through getRuleIsv.
 */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlEditDomain;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlLockDomain;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.botp.WriteBackRuleMetadata;
import kd.bos.metadata.botp.WriteBackRuleReader;
import kd.bos.metadata.botp.WriteBackRuleTemplate;
import kd.bos.metadata.botp.WriteBackRuleWriter;
import kd.bos.metadata.botp.common.RuleIsvHelper;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 反写规则编辑界面
 *
 */
public class WriteBackRuleEdit extends AbstractFormPlugin implements WBRuleFormConst {
	private static Log log = LogFactory.getLog(WriteBackRuleEdit.class);

	public static final String FormId_WriteBackRuleEdit = "botp_writebackruleedit";
	public static final String CustParam_RuleId = "ruleid";

	/**
	 * Resource project name passed with every localized string key loaded in this class.
	 */
	private static final String BOS_DESIGNER_PLUGIN = "bos-botp-formplugin";
	/** 事件处理器 */
	private WBRuleEventHandler eventHandler;
	/**
	 * The set helper and get helper are built on first use by their getters, and both receive the
	 * shared lock domain.
	 */
	private WBRuleSetHelper setHelper;
	private WBRuleGetHelper getHelper;
	/** 规则元数据 */
	private WriteBackRuleMetadata ruleMetadata;
	/** 扩展功能 */
	private WBExtControlEditDomain extControlEditDomain = new WBExtControlEditDomain(this::getRuleIsv);
	private WBExtControlLockDomain extControlLockDomain = new WBExtControlLockDomain(this::getRuleIsv);

	/**
	 * 获取当前反写规则来自哪个开发商
	 */
	private String getRuleIsv() {
		// Until afterCreateNewData has set ruleMetadata, each call reads the rule from storage
		// again; with no id, or when nothing loads, an empty string is returned.
		if (ruleMetadata != null) {
			return ruleMetadata.getIsv();
		}
		String ruleId = (String) this.getView().getFormShowParameter().getCustomParam(CustParam_RuleId);
		if (StringUtils.isNotBlank(ruleId)) {
			WriteBackRuleReader reader = new WriteBackRuleReader();
			WriteBackRuleMetadata ruleMetadataTmp = reader.loadMeta(ruleId, false);
			if (ruleMetadataTmp != null) {
				return ruleMetadataTmp.getIsv();
			}
		}
		return "";
	}

	/**
	 * 获取事件处理器
	 */
	private WBRuleEventHandler getEventHandler() {
		// Built once per plugin instance; the set and get helper getters below follow the same
		// lazy pattern.
		if (this.eventHandler == null) {
			this.eventHandler = new WBRuleEventHandler(getView(), this, extControlLockDomain);
		}
		return this.eventHandler;
	}

	/**
	 * 获取规则设值帮助对象
	 */
	private WBRuleSetHelper getSetHelper() {
		if (this.setHelper == null) {
			this.setHelper = new WBRuleSetHelper(getView(), this, extControlLockDomain);
		}
		return this.setHelper;
	}

	/**
	 * 获取规则取值帮助对象
	 */
	private WBRuleGetHelper getGetHelper() {
		if (this.getHelper == null) {
			this.getHelper = new WBRuleGetHelper(getView(), this, extControlLockDomain);
		}
		return this.getHelper;
	}

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Registers the three toolbars so that their items reach beforeItemClick and itemClick.
		this.addItemClickListeners("bar_main", "advcontoolbarap", "tbar_bizrule");

		WBRuleEventHandler eventHandler = this.getEventHandler();
		eventHandler.initialize();

		this.addClickListeners("button_down_extclose", "button_up_extclose");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String ruleId = (String) this.getView().getFormShowParameter().getCustomParam(CustParam_RuleId);
		// A non-blank id means an existing rule is edited; otherwise a template blank rule is
		// stamped with the current user's developer.
		if (StringUtils.isNotBlank(ruleId)) {
			WriteBackRuleReader reader = new WriteBackRuleReader();
			// The rule is loaded without the option set to true; a null result is reported to the user.
			this.ruleMetadata = reader.loadMeta(ruleId, false);
			if (this.ruleMetadata == null) {
				this.getView().showTipNotification(ResManager.loadKDString("规则元数据为空", "WriteBackRuleEdit_10", BOS_DESIGNER_PLUGIN));
				// Returning here leaves ruleMetadata null, so afterBindData exits early and
				// nothing is cached; a later save then reports empty metadata from the cache
				// check.
				return;
			}
		} else {
			WriteBackRuleTemplate templete = new WriteBackRuleTemplate();
			this.ruleMetadata = templete.CreateBlankRule();
			this.ruleMetadata.setIsv(RuleIsvHelper.getUserIsv());
		}
		WBRuleSetHelper setHelper = this.getSetHelper();
		setHelper.setRule(this.ruleMetadata.getRuleElement());
		// The developer type and master id are kept in model fields alongside the rule content.
		this.getModel().setValue("devtype", this.ruleMetadata.getDevType());
		this.getModel().setValue("masterid", this.ruleMetadata.getMasterId());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (this.ruleMetadata == null) {
			return;
		}
		String currentIsv = RuleIsvHelper.getUserIsv();
		boolean isKingdee = RuleIsvHelper.isKindeeIsv();
		// A rule with a blank developer is claimed for the current one only when isKindeeIsv() is
		// true.
		if (isKingdee && StringUtils.isBlank(this.ruleMetadata.getIsv())) {
			this.ruleMetadata.setIsv(currentIsv);
		}
		BillOperationStatus status = BillOperationStatus.ADDNEW;
		// A developer mismatch switches the form to EDIT status, shows the warning label and
		// disables "enable"; for example, a current developer "a" and a rule developer "b" give
		// EDIT, while equal values keep ADDNEW.
		if (!StringUtils.equals(currentIsv, this.ruleMetadata.getIsv())) {
			status = BillOperationStatus.EDIT;
			Label lblIsv = (Label) this.getView().getControl("lblisv");
			lblIsv.setText(ResManager.loadKDString("本规则由其他开发商发布，请勿直接改动；可以扩展一个新分支后修改", "WriteBackRuleEdit_0",
					BOS_DESIGNER_PLUGIN, new Object[0]));
			this.getView().setEnable(false, "enable");
		}
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		// Removing the pending action first leaves exactly one setFormStatus action with the
		// chosen status.
		clientViewProxy.removeAction("setFormStatus");
		clientViewProxy.addAction("setFormStatus", status.getValue());

		this.getView().setVisible(status == BillOperationStatus.EDIT, "lblisv");

		// This cached copy is the pre-edit version that doSave starts from and that
		// writeBotpMetaLog compares against.
		this.putRuleToCache(this.ruleMetadata);

		// 扩展功能 - 按钮
		this.extControlEditDomain.visitExtControlButton(this.getView());
		// Controls are locked after the extension buttons are visited, so locking applies to the
		// final button state.
		this.extControlLockDomain.lockControls(this.getView());
	}

	/**
	 * 1、校验管控按钮权限。 2、增加按钮管控功能。
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// The lock domain may stop the click event and show a tip before itemClick runs.
		extControlLockDomain.stopAndTipsButton(evt, this.getView());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		// The save key is matched case-insensitively; every other item goes to the event handler.
		if (itemKey.equalsIgnoreCase("btnsave")) {
			this.doSave();
		} else {
			WBRuleEventHandler eventHandler = this.getEventHandler();
			eventHandler.itemClick(evt);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		WBRuleEventHandler eventHandler = this.getEventHandler();
		eventHandler.click(evt);
		// The source is cast to Control, and the extension domain handles its key after the event
		// handler has run.
		Control source = (Control) evt.getSource();
		this.extControlEditDomain.clickExtControlButton(this, source.getKey());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		WBRuleEventHandler eventHandler = this.getEventHandler();
		eventHandler.closedCallBack(closedCallBackEvent);
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		WBRuleEventHandler eventHandler = this.getEventHandler();
		eventHandler.propertyChanged(e);
	}

	/**
	 * 保存当前规则
	 */
	private void doSave() {
		// Saving starts from the cached copy rather than the ruleMetadata field, and getRule then
		// overwrites its element with the current form values.
		WriteBackRuleMetadata ruleMetadata = this.getRuleFromCache();
		if (ruleMetadata == null) {
			this.getView().showTipNotification(ResManager.loadKDString("规则元数据为空", "WriteBackRuleEdit_10", BOS_DESIGNER_PLUGIN));
			return;
		}
		WBRuleGetHelper getHelper = this.getGetHelper();
		getHelper.getRule(ruleMetadata.getRuleElement());
		if (!this.checkRule(ruleMetadata.getRuleElement())) {
			return;
		}

		// The modifier and modify date are stamped only after the checks pass, so rejected rules
		// are left untouched.
		ruleMetadata.setModifierId(RequestContext.get().getUserId());
		ruleMetadata.setModifyDate(new Date());
		// The writer's result map is read for a boolean "success" and an optional "message" that
		// replaces the default notification text.
		Map<String, Object> saveResult = WriteBackRuleWriter.save(ruleMetadata);
		boolean success = (boolean) saveResult.get("success");
		String message = (String) saveResult.get("message");
		if (success) {
			// The log is written before re-caching, so the metadata log still sees the pre-save
			// rule in the page cache.
			writeLog(ruleMetadata, ResManager.loadKDString("保存", "WriteBackRuleEdit_14", BOS_DESIGNER_PLUGIN));
			if (StringUtils.isNotBlank(message)) {
				this.getView().showSuccessNotification(message);
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WriteBackRuleEdit_1",
						BOS_DESIGNER_PLUGIN));
			}
			// Sends true back to the parent so it knows a save happened; the saved rule then
			// becomes the new cached baseline.
			this.getView().returnDataToParent(true);
			this.putRuleToCache(ruleMetadata);
		} else {
			if (StringUtils.isNotBlank(message)) {
				this.getView().showTipNotification(message);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("保存失败。", "WriteBackRuleEdit_2", BOS_DESIGNER_PLUGIN));
			}
		}
	}

	/**
	 * 检查规则元数据
	 *
	 * @return 是否有效通过
	 */
	private boolean checkRule(WriteBackRuleElement rule) {
		// Source and target entity numbers are required in that order, and the first missing one
		// produces the only tip shown.
		if (StringUtils.isBlank(rule.getSourceEntityNumber())) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置源单", "WriteBackRuleEdit_3", BOS_DESIGNER_PLUGIN));
			return false;
		}
		if (StringUtils.isBlank(rule.getTargetEntityNumber())) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置目标单", "WriteBackRuleEdit_4", BOS_DESIGNER_PLUGIN));
			return false;
		}
		// Rules for which isNormual() is false skip the full check and are saved with only the two
		// entity numbers present.
		if (!rule.isNormual()) {
			return true;
		}
		CheckResult checkResult = new CheckResult();
		rule.check(null, checkResult);
		if (checkResult.isPass()) {
			return true;
		}
		// A failed check opens a modal report that receives the serialized CheckResult as its
		// "checkresult" parameter, and false stops the save.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_rulecheckreport");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("规则启用检查失败，不允许保存。", "WriteBackRuleEdit_5", BOS_DESIGNER_PLUGIN));
		String json = SerializationUtils.toJsonString(checkResult);
		showParameter.setCustomParam("checkresult", json);
		this.getView().showForm(showParameter);
		return false;
	}

	/**
	 * 将规则元数据压入缓存
	 */
	private void putRuleToCache(WriteBackRuleMetadata ruleMetadata) {
		WriteBackRuleTemplate templete = new WriteBackRuleTemplate();
		// The template serializes the whole metadata to JSON because the page cache only stores
		// strings under the "rule" key.
		String json = templete.serializeToJSONString(ruleMetadata, null);
		this.getPageCache().put("rule", json);
	}

	/**
	 * 从缓存中获取规则元数据
	 */
	private WriteBackRuleMetadata getRuleFromCache() {
		String json = this.getPageCache().get("rule");
		// A blank cache entry yields null, which callers treat as no rule loaded.
		if (StringUtils.isBlank(json)) {
			return null;
		}
		WriteBackRuleTemplate templete = new WriteBackRuleTemplate();
		return (WriteBackRuleMetadata) templete.deserializeFromJSONString(json, null);
	}

	private void writeLog(WriteBackRuleMetadata rule, String opName) {
		if (rule == null) {
			return;
		}
		ILogService ilogService = ServiceFactory.getService(ILogService.class);
		List<AppLogInfo> appLogInfoList = new ArrayList<>(10);
		MainEntityType targetMainType = null;
		// An unknown target entity gives a null type, so appNumber becomes "" and appId stays a
		// single space.
		targetMainType = EntityMetadataCache.getDataEntityType(rule.getRuleElement().getTargetEntityNumber());

		AppLogInfo apl = new AppLogInfo();
		apl.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		String appNumber = targetMainType == null ? "" : targetMainType.getBizAppNumber();
		String appId = " ";
		if (StringUtils.isNotEmpty(appNumber)) {
			// An app lookup failure is only logged, and the entry is still written with the
			// fallback id.
			try {
				AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
				if (null != appInfo) {
					appId = appInfo.getId();
				}
			} catch (KDException e) {
				log.error(e);
			}
		}
		//参数一:BIZAPPID
		apl.setBizAppID(appId);
		//参数二:BIZOBJID
		apl.setBizObjID("botp_writebackrule");
		//参数三:组织ID
		apl.setOrgID(0l);
		//参数四:操作时间
		apl.setOpTime(TimeServiceHelper.now());
		//参数五:客户端类型（web pc等等）
		apl.setClientType(RequestContext.get().getClient());
		//参数六:登录IP
		apl.setClientIP(RequestContext.get().getLoginIP());
		//参数七：日志操作名称
		apl.setOpName(opName);
		// The localized pattern is filled with the rule name, the rule id in brackets, and the
		// operation name, in that order.
		String msg = String.format(
				ResManager.loadKDString("%1$s(%2$s)，%3$s成功", "WriteBackRuleEdit_8", BOS_DESIGNER_PLUGIN),
				rule.getRuleElement().getName().toString(), rule.getId(), opName);
		apl.setOpDescription(msg);

		appLogInfoList.add(apl);
		ilogService.addBatchLog(appLogInfoList);

		// The metadata log is written after the batch app log, within the same save.
		writeBotpMetaLog(rule);
	}

	/**
	 * 记录规则变更的元数据日志；页面缓存中的规则需仍为保存前的版本
	 */
	private void writeBotpMetaLog(WriteBackRuleMetadata rule) {
		// Every call writes a BotpSave entry; an extra BotpInit entry may come first.
		int metaLogType = MetaLogType.BotpSave.getValue();
		boolean isNeedInit = false;
		StringBuilder remarkBuilder = new StringBuilder(ResManager.loadKDString("反写规则", "WriteBackRuleEdit_11", BOS_DESIGNER_PLUGIN));
		// 保存前页面元数据
		WriteBackRuleMetadata oldRule = getRuleFromCache();
		// The cached pre-save rule counts as existing when either entity number is non-null, which
		// marks the remark as a modification; a blank new rule gets the add remark.
		if (oldRule != null && (oldRule.getRuleElement().getSourceEntityNumber() != null || oldRule.getRuleElement().getTargetEntityNumber() != null)) {
			isNeedInit = true;
			remarkBuilder.append(ResManager.loadKDString("_修改", "WriteBackRuleEdit_12", BOS_DESIGNER_PLUGIN));
		} else {
			remarkBuilder.append(ResManager.loadKDString("_新增", "WriteBackRuleEdit_13", BOS_DESIGNER_PLUGIN));
		}
		WriteBackRuleTemplate templete = new WriteBackRuleTemplate();
		long logId = DB.genGlobalLongId();
		String metaId = rule.getId();
		// The log number joins both entity numbers with a dash, for example source "a" and target
		// "b" give "a-b".
		String metaNumber = rule.getRuleElement().getSourceEntityNumber() + "-" + rule.getRuleElement().getTargetEntityNumber();
		MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
		// When modifying a rule that has no metadata log yet, the old rule is logged first as
		// BotpInit under its own generated id, so the history starts from the state before this
		// save.
		if (isNeedInit && CollectionUtils.isEmpty(logService.queryMetaIds(Stream.of(metaId).collect(Collectors.toList())))) {
			long initLogId = DB.genGlobalLongId();
			logService.addBotpMetaLog(metaId, metaNumber, templete.buildDiffXml(oldRule, null, false),
					MetaLogType.BotpInit.getValue(), initLogId, rule.getBizappId(), remarkBuilder.toString());
		}
		// The saved rule's diff XML is logged with the same remark and app id as any init entry.
		logService.addBotpMetaLog(metaId, metaNumber, templete.buildDiffXml(rule, null, false),
				metaLogType, logId, rule.getBizappId(), remarkBuilder.toString());
	}
}

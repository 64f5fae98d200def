/*
 * Holds one conversion rule's settings: source and target entity numbers, display and push flags,
 * and a set of policy objects, and validates them. check() labels the rule with a CheckPoint and
 * adds a "basic info" child point under it. It resolves both entity types through
 * EntityMetadataCache and stops early if either is missing. It then applies the factory-setting
 * demands carried by the BASE_INFO extension element, checks required fields, and finally hands
 * the resolved types, this rule and the element map to each policy's own check in a fixed order.
 * Every error lands in the caller's CheckResult, which also supplies the return value.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.exception.KDBizException;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class ConvertRuleElement {

	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class, so all
	 * messages resolve from one resource bundle.
	 */
	private static final String BOS_ENTITY_CORE = "bos-botp-core";

	private String id;

	private LocaleString name;

	private String sourceEntityNumber;

	private String targetEntityNumber;

	private String sysStatus;

	/**
	 * isNormual treats only this status as excluded; the constructor starts sysStatus at "0", so a
	 * new rule is not in this status.
	 */
	private static final String SYSSTATUS_NORMUAL = "1";

	private boolean enabled;

	// 是否默认规则
	private boolean defRule;

	// 是否可见
	private boolean visibled = true;

	/**
	 * Unlike visibled and drawVisibled, this flag starts false, matching the "false" default
	 * declared on its getter.
	 */
	private boolean visibledCtrl = false;

	private boolean drawVisibled = true;

	/**
	 * The constructor leaves this null, unlike the policies below; checkMustInput then skips the
	 * run-condition check, while a BASE_INFO "frunconditiondesc" parameter turns null into an
	 * error.
	 */
	private CRCondition runCondition;

	private LinkEntityPolicy linkEntityPolicy;

	private FieldMapPolicy fieldMapPolicy;

	private FilterPolicy filterPolicy;

	private GroupByPolicy groupByPolicy;

	private PlugInPolicy plugInPolicy;

	private BizRulePolicy bizRulePolicy;

	private BillTypeMapPolicy billTypeMapPolicy;

	private AttachmentPanelMapPolicy attachmentPanelMapPolicy;

	/**
	 * Created at declaration rather than in the constructor, so it is non-null as soon as the
	 * object exists, like the other policies.
	 */
	private OptionPolicy optionPolicy = new OptionPolicy();

	// 扩展功能中控界面项
	private List<ExtControlElement> extElements = new ArrayList<ExtControlElement>(10);

	// 是否自动保存
	private boolean autoSave = false;

	// 是否为整单下推
	private boolean billPush = false;

	// 规则校验时间戳(不需要持久化)
	private transient long checkVersionTimeMillis;

	// 规则版本
	private String cacheVersion;

	/**
	 * Sets the same defaults the getters' DefaultValueAttribute annotations declare (enabled and
	 * defRule true, autoSave and billPush false) and gives each policy an empty instance, so
	 * checkPolicys can call them without null checks unless a setter later stores null.
	 */
	public ConvertRuleElement() {
		this.sysStatus = "0";
		this.enabled = true;
		this.defRule = true;
		this.autoSave = false;
		this.billPush = false;
		linkEntityPolicy = new LinkEntityPolicy();
		fieldMapPolicy = new FieldMapPolicy();
		filterPolicy = new FilterPolicy();
		groupByPolicy = new GroupByPolicy();
		plugInPolicy = new PlugInPolicy();
		bizRulePolicy = new BizRulePolicy();
		billTypeMapPolicy = new BillTypeMapPolicy();
		attachmentPanelMapPolicy = new AttachmentPanelMapPolicy();
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = ExtControlElement.class, displayName = "扩展元素")
	public List<ExtControlElement> getExtElements() {
		return extElements;
	}

	public void setExtElements(List<ExtControlElement> extElements) {
		this.extElements = extElements;
	}

	/**
	 * Primary key of the rule; check() also falls back to it as the check point label when the
	 * name has no locale text.
	 */
	@SimplePropertyAttribute(isPrimaryKey = true)
	@KSMethod
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@SimplePropertyAttribute
	@KSMethod
	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getSysStatus() {
		return sysStatus;
	}

	public void setSysStatus(String sysStatus) {
		this.sysStatus = sysStatus;
	}

	@SimplePropertyAttribute
	@DefaultValueAttribute("true")
	@KSMethod
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns true only when the rule is enabled and its status differs from "1". Defaults ("0",
	 * enabled) give true; status "1" gives false whatever enabled is; a null status fails equals,
	 * so enabled alone decides.
	 */
	@KSMethod
	public boolean isNormual() {
		if (!SYSSTATUS_NORMUAL.equals(sysStatus) && enabled) {
			return true;
		} else {
			return false;
		}
	}

	@SimplePropertyAttribute
	@DefaultValueAttribute("true")
	@KSMethod
	public boolean isDefRule() {
		return defRule;
	}

	public void setDefRule(boolean defRule) {
		this.defRule = defRule;
	}

	@SimplePropertyAttribute
	@DefaultValueAttribute("true")
	@KSMethod
	public boolean isVisibled() {
		return visibled;
	}

	public void setVisibled(boolean visibled) {
		this.visibled = visibled;
	}

	@SimplePropertyAttribute
	@DefaultValueAttribute("false")
	@KSMethod
	public boolean isVisibledCtrl() {
		return visibledCtrl;
	}

	public void setVisibledCtrl(boolean visibledCtrl) {
		this.visibledCtrl = visibledCtrl;
	}

	@SimplePropertyAttribute
	@DefaultValueAttribute("true")
	@KSMethod
	public boolean isDrawVisibled() {
		return drawVisibled;
	}

	public void setDrawVisibled(boolean drawVisibled) {
		this.drawVisibled = drawVisibled;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public CRCondition getRunCondition() {
		return runCondition;
	}

	public void setRunCondition(CRCondition runCondition) {
		this.runCondition = runCondition;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public LinkEntityPolicy getLinkEntityPolicy() {
		return linkEntityPolicy;
	}

	public void setLinkEntityPolicy(LinkEntityPolicy linkEntityPolicy) {
		this.linkEntityPolicy = linkEntityPolicy;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public FieldMapPolicy getFieldMapPolicy() {
		return fieldMapPolicy;
	}

	public void setFieldMapPolicy(FieldMapPolicy fieldMapPolicy) {
		this.fieldMapPolicy = fieldMapPolicy;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public FilterPolicy getFilterPolicy() {
		return filterPolicy;
	}

	public void setFilterPolicy(FilterPolicy filterPolicy) {
		this.filterPolicy = filterPolicy;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public GroupByPolicy getGroupByPolicy() {
		return groupByPolicy;
	}

	public void setGroupByPolicy(GroupByPolicy groupByPolicy) {
		this.groupByPolicy = groupByPolicy;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public PlugInPolicy getPlugInPolicy() {
		return plugInPolicy;
	}

	public void setPlugInPolicy(PlugInPolicy plugInPolicy) {
		this.plugInPolicy = plugInPolicy;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public BizRulePolicy getBizRulePolicy() {
		return bizRulePolicy;
	}

	public void setBizRulePolicy(BizRulePolicy bizRulePolicy) {
		this.bizRulePolicy = bizRulePolicy;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public BillTypeMapPolicy getBillTypeMapPolicy() {
		return billTypeMapPolicy;
	}

	public void setBillTypeMapPolicy(BillTypeMapPolicy billTypeMapPolicy) {
		this.billTypeMapPolicy = billTypeMapPolicy;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public AttachmentPanelMapPolicy getAttachmentPanelMapPolicy() {
		return attachmentPanelMapPolicy;
	}

	public void setAttachmentPanelMapPolicy(AttachmentPanelMapPolicy attachmentPanelMapPolicy) {
		this.attachmentPanelMapPolicy = attachmentPanelMapPolicy;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public OptionPolicy getOptionPolicy() {
		return optionPolicy;
	}

	public void setOptionPolicy(OptionPolicy optionPolicy) {
		this.optionPolicy = optionPolicy;
	}

	@SimplePropertyAttribute
	@DefaultValueAttribute("false")
	@KSMethod
	public boolean isAutoSave() {
		return autoSave;
	}

	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	@SimplePropertyAttribute
	@DefaultValueAttribute("false")
	@KSMethod
	public boolean isBillPush() {
		return billPush;
	}

	public void setBillPush(boolean billPush) {
		this.billPush = billPush;
	}

	/**
	 * Carries no property attributes, unlike the annotated getters above.
	 */
	public String getCacheVersion() {
		return cacheVersion;
	}

	public void setCacheVersion(String cacheVersion) {
		this.cacheVersion = cacheVersion;
	}

	/**
	 * Backed by a transient field, so Java serialization does not write this value.
	 */
	public long getCheckVersionTimeMillis() {
		return checkVersionTimeMillis;
	}

	public void setCheckVersionTimeMillis(long checkVersionTimeMillis) {
		this.checkVersionTimeMillis = checkVersionTimeMillis;
	}

	/**
	 * Validates the whole rule, appending errors to checkResult under this rule's check point;
	 * elementMap maps extension model types to their control elements and is passed on to every
	 * policy.
	 */
	public boolean check(CheckPoint parentPoint, CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {
		// Label is the name's locale value when present, otherwise the id; for example, a null
		// name with id "r1" gives the label "r1".
		CheckPoint checkPoint = new CheckPoint(parentPoint,
				getName() == null || StringUtils.isBlank(getName().getLocaleValue()) ? getId() : getName().getLocaleValue());
		// 基础信息
		CheckPoint baseInfoCheckPoint = new CheckPoint(checkPoint,
				ResManager.loadKDString("基本信息", "ConvertRuleElement_0", BOS_ENTITY_CORE));

		// Both types stay null until resolved, so a blank or unknown number on either side leaves
		// its type null for the early return below.
		MainEntityType srcMainType = null;
		MainEntityType tgtMainType = null;
		if (StringUtils.isBlank(getSourceEntityNumber())) {
			this.addErrorMessage(baseInfoCheckPoint, checkResult,
					ResManager.loadKDString("转换源单不能为空", "ConvertRuleElement_1", BOS_ENTITY_CORE));
		} else {
			srcMainType = EntityMetadataCache.getDataEntityType(getSourceEntityNumber());
			if (srcMainType == null) {
				this.addErrorMessage(baseInfoCheckPoint, checkResult,
						ResManager.loadKDString("转换源单已经不存在了", "ConvertRuleElement_2", BOS_ENTITY_CORE));
			}
		}

		// Runs even when the source side already failed, so both source and target problems are
		// reported in one pass.
		if (StringUtils.isBlank(getTargetEntityNumber())) {
			this.addErrorMessage(baseInfoCheckPoint, checkResult,
					ResManager.loadKDString("转换目标单不能为空", "ConvertRuleElement_3", BOS_ENTITY_CORE));
		} else {
			tgtMainType = EntityMetadataCache.getDataEntityType(getTargetEntityNumber());
			if (tgtMainType == null) {
				this.addErrorMessage(baseInfoCheckPoint, checkResult,
						ResManager.loadKDString("转换目标单已经不存在了", "ConvertRuleElement_4", BOS_ENTITY_CORE));
			}
		}

		// Required-field and policy checks all need both entity types, so nothing more is checked
		// when either is missing; the errors recorded above remain in checkResult.
		if (srcMainType == null || tgtMainType == null)
			return false;

		// 判断基本信息中启用条件出厂字段值的输入情况，是否符合用户设置
		ExtControlElement extControlElement = elementMap.get(ExtControlModelEnum.BASE_INFO.getType());
		// With no BASE_INFO element, the factory-setting demands are skipped entirely.
		if (extControlElement != null) {
			// Each parameter key names one setting that must be filled or switched on; keys not
			// listed in the switch are ignored because there is no default branch.
			for (ExtControlParam.Param params : extControlElement.getExtControlParam().getParams()) {
				switch (params.getKey()) {
				case "frunconditiondesc":
					if (runCondition == null) {
						this.addErrorMessage(baseInfoCheckPoint, checkResult,
							ResManager.loadKDString("规则启用条件出厂设置必录，不能为空。", "ConvertRuleElement_8", BOS_ENTITY_CORE));
					}
					break;
				case "fvisibled":
					if (!visibled) {
						this.addErrorMessage(baseInfoCheckPoint, checkResult,
							ResManager.loadKDString("运行时可见出厂设置必需开启。", "ConvertRuleElement_9", BOS_ENTITY_CORE));
					}
					break;
				case "fvisibledctrl":
					if (!visibledCtrl) {
						this.addErrorMessage(baseInfoCheckPoint, checkResult,
							ResManager.loadKDString("运行时可见控制出厂设置必需开启。", "ConvertRuleElement_10", BOS_ENTITY_CORE));
					}
					break;
				case "fdrawvisibled":
					if (!drawVisibled) {
						this.addErrorMessage(baseInfoCheckPoint, checkResult,
							ResManager.loadKDString("运行时选单可见出厂设置必需开启。", "ConvertRuleElement_11", BOS_ENTITY_CORE));
					}
					break;
				case "fautosave":
					if (!autoSave) {
						this.addErrorMessage(baseInfoCheckPoint, checkResult,
							ResManager.loadKDString("下推自动保存出厂设置必需开启。", "ConvertRuleElement_12", BOS_ENTITY_CORE));
					}
					break;
				case "fbillpush":
					if (!billPush) {
						this.addErrorMessage(baseInfoCheckPoint, checkResult,
							ResManager.loadKDString("整单下推出厂设置必需开启。", "ConvertRuleElement_13", BOS_ENTITY_CORE));
					}
					break;
				}

			}
		}

		// Required-field errors go under the basic-info point, next to the entity errors above.
		checkMustInput(srcMainType, tgtMainType, baseInfoCheckPoint, checkResult);

		// Policies report under the rule-level point, not the basic-info one, so each can add its
		// own sibling section.
		checkPolicys(srcMainType, tgtMainType, checkPoint, checkResult, elementMap);

		// The result comes from the CheckResult passed in, not from a count of errors added during
		// this call.
		return checkResult.isPass();
	}

	/**
	 * 检查必录项
	 */
	private void checkMustInput(MainEntityType srcMainType, MainEntityType tgtMainType, CheckPoint checkPoint,
			CheckResult checkResult) {
		// ID
		if (StringUtils.isBlank(getId())) {
			addErrorMessage(checkPoint, checkResult,
					ResManager.loadKDString("规则标识(id)不能为空", "ConvertRuleElement_5", BOS_ENTITY_CORE));
		}

		// 名称
		if (getName() == null || StringUtils.isBlank(getName().toString())) {
			addErrorMessage(checkPoint, checkResult,
					ResManager.loadKDString("规则名称(name)不能为空", "ConvertRuleElement_6", BOS_ENTITY_CORE));
		}

		if (StringUtils.isBlank(getSourceEntityNumber())) {
			addErrorMessage(checkPoint, checkResult,
					ResManager.loadKDString("转换源单不能为空", "ConvertRuleElement_1", BOS_ENTITY_CORE));
		}

		if (StringUtils.isBlank(getTargetEntityNumber())) {
			addErrorMessage(checkPoint, checkResult,
					ResManager.loadKDString("转换目标单不能为空", "ConvertRuleElement_3", BOS_ENTITY_CORE));
		}

		// Without a run condition there is nothing more to check here, so the method ends.
		if (getRunCondition() == null) {
			return;
		}

		// Run-condition errors nest under the basic-info point passed in as checkPoint.
		CheckPoint runCondCheckPoint = new CheckPoint(checkPoint, ResManager.loadKDString("业务分类条件", "ConvertRuleElement_7",
				BOS_ENTITY_CORE));

		// Only KDBizException is caught; any other exception from the condition check propagates
		// out of check().
		try {

			getRunCondition().check(srcMainType, runCondCheckPoint, checkResult);

		} catch (KDBizException exp) {

			// Only the "bos.fieldNotExist" code is turned into a message; a KDBizException with
			// any other code adds no error here.
			if (exp.getErrorCode().getCode().equals("bos.fieldNotExist")) {

				// The fourth argument is the exception's second arg cut at the first full-width
				// comma, e.g. "fieldA，rest" gives "fieldA"; with fewer than two args it is empty.
				// The rule name is formatted through the LocaleString's toString.
				checkResult.addErrorMessage(runCondCheckPoint,
						String.format(ResManager.loadKDString(
								"实体[%1$s]转换规则[%2$s]配置有误：[%3$s]中的字段[%4$s]，在源单上已不存在，请修改转换规则",
								"FieldNotExist_0", BOS_ENTITY_CORE), getSourceEntityNumber(), getName(),
								runCondCheckPoint.fullPoint,
								exp.getArgs().length > 1 ? exp.getArgs()[1].toString().split("，")[0] : ""));
			}
		}
	}

	/**
	 * 检查单据转换策略
	 */
	private void checkPolicys(MainEntityType srcMainType, MainEntityType tgtMainType, CheckPoint checkPoint,
			CheckResult checkResult, Map<Integer, ExtControlElement> elementMap) {

		// Each policy gets this rule, both types and the element map, and is called directly, so
		// every policy field must be non-null here; the calls run in this order and all share one
		// CheckResult.
		linkEntityPolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);

		billTypeMapPolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);

		// 字段值转换
		fieldMapPolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);

		// 附件策略
		attachmentPanelMapPolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);

		// 过滤信息
		filterPolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);

		// 单据分录汇总转换策略
		groupByPolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);

		// 校验列表
		bizRulePolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);

		// 插件执行
		plugInPolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);

		// 参数设置
		optionPolicy.check(srcMainType, tgtMainType, this, checkPoint, checkResult, elementMap);
	}

	/**
	 * 添加错误信息
	 */
	private void addErrorMessage(CheckPoint checkPoint, CheckResult checkResult, String errMessage) {
		// Single place where this class records errors, so every message is tied to the check
		// point given.
		checkResult.addErrorMessage(checkPoint, errMessage);
	}

}

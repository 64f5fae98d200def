/*
 * Builds the new target bills for one conversion run, one bill per child group of the source-row
 * group tree. doAction walks the groups in order; for each group createNewData sets the main org,
 * then chooses and checks a bill type, then creates the bill on the shared model from a cloned
 * blank entity. Each choice is kept on the model as a context variable and as default-value
 * services, so every group must set them again before its bill is created. Successful bills are
 * wrapped with their source rows and group key. Failures are written per source row to the detail
 * report.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillLayoutSchemeService;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.botp.BillTypeMapParser;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.botp.convert.org.SetMainOrgManager;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.business.datamodel.BillDefValueProvider;
import kd.bos.service.business.datamodel.BillTypeDefValueProvider;
import kd.bos.service.business.datamodel.DrawDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CreateTargetBillAction extends AbstractConvertAction {
	/**
	 * Context variable key on the model that holds the chosen target bill type id; setBillType
	 * writes it and getBlankDataEntity reads it to pick the blank cache entry.
	 */
	private static final String DEFAULT_BILLTYPE_ID = "DEFAULT_BILLTYPE_ID";
	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
	private DrawDataModel modelProxy;
	/**
	 * Keyed by "mainOrg_billType" and backed by ThreadCache, so later lookups with the same key
	 * skip the model's init cycle.
	 */
	private Map<String, DynamicObject> blankDataEntitys = new HashMap();
	private static final String THREAD_CACHE_KEY_BLANK_DATAENTITY = "botp_blank_dataentity";
	private LinkEntityMap linkEntityMap;
	private IBuildDetailReport buildReport = null;
	private BillEntityType targetMainType = null;
	private MainOrgProp mainOrgProp = null;
	/**
	 * getLayoutSchemeId reads this as the org for layout lookup and uses 0 when it is null.
	 */
	private Long defOrgId = null;
	private IMappingField mappingBillType = null;
	private IGetValueMode srcBillTypeReader = null;
	private BillTypeProp billTypeProp = null;
	/**
	 * Keyed by bill type id and loaded once in initVar, limited to bill types whose form id is the
	 * target entity's name.
	 */
	private Map<Object, DynamicObject> targetBillTypeObjs = null;
	private BillTypeMapParser billTypeMapParser = null;
	private SetMainOrgManager setMainOrgManager;

	// Blank target entities are cached per main org and bill type, then cloned for each new bill
	private Object getBlankDataEntity(final IDataModel model) {
		// A missing property gives null, so a target with neither main org nor bill type uses the
		// key "null_null"; org 100 with bill type 200 gives "100_200".
		Object mainOrgId = this.mainOrgProp == null ? null : model.getContextVariable(this.mainOrgProp.getName());
		Object billTypeId = this.billTypeProp == null ? null : model.getContextVariable("DEFAULT_BILLTYPE_ID");
		String key = String.format("%s_%s", mainOrgId, billTypeId);
		if (!this.blankDataEntitys.containsKey(key)) {
			// The target entity name is part of the thread key so different target forms with the
			// same org and bill type don't share one blank entity.
			final String threadCacheKey = String.format("%s_%s_%s",
					new Object[] { "botp_blank_dataentity", this.targetMainType.getName(), key });
			DynamicObject cacheObj = ThreadCache.get(threadCacheKey,
					new CacheLoader<DynamicObject>() {
						// Runs only on a cache miss: one init cycle that creates a new bill and
						// drops empty rows, whose data entity becomes the cached blank.
						public DynamicObject load() {
							model.beginInit();
							model.createNewData();
							model.clearNoDataRow();
							model.endInit();
							return model.getDataEntity();
						}
					});
			this.blankDataEntitys.put(key, cacheObj);
		}
		// Each call returns a clone, so values written to one new bill never reach the cached
		// blank or the other bills.
		return OrmUtils.clone(this.blankDataEntitys.get(key), false, true);
	}

	/**
	 * Order matters: modelProxy and targetMainType must be set before mainOrgProp, the bill type
	 * lookup, loadBillTypeObjs and SetMainOrgManager use them.
	 */
	private void initVar() {
		this.modelProxy = getModelProxy();
		this.linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
		EntityType srcLinkEntity = this.context.getSourceMainType().getAllEntities()
				.get(this.linkEntityMap.getSourceLinkEntityKey());
		this.buildReport = this.ruleContext.getSrcRowReportBuilder(srcLinkEntity);
		this.targetMainType = this.context.getTargetMainType();
		if (StringUtils.isNotBlank(this.targetMainType.getMainOrg())) {
			this.mainOrgProp = ((MainOrgProp) this.targetMainType.getProperty(this.targetMainType.getMainOrg()));
		}
		this.mappingBillType = this.linkEntityMap.getMappingBillType();
		this.srcBillTypeReader = this.linkEntityMap.getSrcBillTypeReader();
		// Only the first BillTypeProp is used; if the target has none, billTypeProp stays null and
		// setBillType skips bill type mapping.
		for (IDataEntityProperty property : this.targetMainType.getProperties()) {
			if ((property instanceof BillTypeProp)) {
				this.billTypeProp = ((BillTypeProp) property);
				break;
			}
		}
		this.billTypeMapParser = new BillTypeMapParser();
		this.targetBillTypeObjs = loadBillTypeObjs();
		this.setMainOrgManager = new SetMainOrgManager(this.ruleContext, this.ruleResultManager, this.mainOrgProp,
				this.modelProxy, this.defOrgId, this.buildReport);
	}

	public CreateTargetBillAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}

	protected void doAction() {
		super.doAction();
		// initVar must run before any group is processed because every later step reads the fields
		// it fills.
		initVar();
		SourceRowsGroup group = getSourceRowsGroupRoot();
		ExtendedDataEntitySet targetExtSet = new ExtendedDataEntitySet();
		// The index only advances for groups that produced a bill, so the indexes stay contiguous:
		// groups A, B (fails), C get 0 and 1.
		int dataEntityIndex = 0;
		// All bills are created inside one beginInit/endInit pair on the same model.
		this.modelProxy.beginInit();
		List<ExtendedDataEntity> headExtEntitys = new ArrayList(group.getChildGroupList().size());
		for (SourceRowsGroup srcBillGroup : group.getChildGroupList()) {
			SourceRowsGroupKey srcBillGroupKey = srcBillGroup.getGroupKey();
			StringBuilder errMessage = new StringBuilder();
			if (createNewData(srcBillGroup, errMessage)) {
				// The model now holds the bill that createNewData just created, so it is read here
				// before the next group replaces it.
				DynamicObject headObj = this.modelProxy.getDataEntity();
				headObj.getDataEntityState().setPushChanged(true);
				ExtendedDataEntity headExtEntity = new ExtendedDataEntity(headObj, dataEntityIndex, 0);
				// Each bill keeps its source rows and group key so later steps can trace it back
				// to its group.
				headExtEntity.setValue("ConvertSource", srcBillGroup.getSourceRows());
				headExtEntity.setValue("isNewEntity", Boolean.TRUE);
				headExtEntity.setValue("SourceRowsGroupKey", srcBillGroupKey);
				headExtEntitys.add(headExtEntity);
				dataEntityIndex++;
			}
		}
		this.modelProxy.endInit();
		targetExtSet.AddExtendedDataEntities(this.targetMainType.getName(), headExtEntitys);
		setTargetExtendedDataEntities(targetExtSet);
	}

	/**
	 * Returns false without creating a bill when either the main org or the bill type cannot be
	 * set. errMessage may be null. Only a bill type failure also adds a break message for the
	 * rule.
	 */
	protected boolean createNewData(SourceRowsGroup srcBillGroup, StringBuilder errMessage) {
		boolean flagForMainOrg = this.setMainOrgManager.setMainOrgForModel(srcBillGroup.getSourceRows());
		if (!flagForMainOrg) {
			if (errMessage != null) {
				errMessage.append(
						ResManager.loadKDString("目标单主组织赋值失败", "CreateTargetBillAction_0", "bos-mservice-botp", new Object[0]));
			}
			return false;
		}
		if (!setBillType(srcBillGroup.getSourceRows())) {
			this.resultManager.getReporter().addBreakMessage(this.ruleContext.getRule(),
					ResManager.loadKDString("目标单单据类型赋值失败", "CreateTargetBillAction_1", "bos-mservice-botp", new Object[0]));
			if (errMessage != null) {
				errMessage.append(
						ResManager.loadKDString("目标单单据类型赋值失败", "CreateTargetBillAction_1", "bos-mservice-botp", new Object[0]));
			}
			return false;
		}
		// The blank entity is fetched only after org and bill type are set, because its cache key
		// is built from those two context variables.
		this.modelProxy.createNewData(getBlankDataEntity(this.modelProxy));
		return true;
	}

	/**
	 * With no bill type property, only the layout scheme is applied, with no bill type, and the
	 * step counts as successful.
	 */
	private boolean setBillType(List<DynamicObject> sourceRows) {
		if (this.billTypeProp == null) {
			setLayoutScheme(null);
			return true;
		}
		// Clears the previous group's values so a failed or formula-free group cannot reuse an
		// earlier bill type.
		this.modelProxy.removeContextVariable("DEFAULT_BILLTYPE_ID");
		this.modelProxy.removeContextVariable(this.billTypeProp.getName());

		OutValue<Long> mappingId = new OutValue();
		OutValue<String> mappingName = new OutValue();
		if (!execMappingBillType(sourceRows, mappingId, mappingName)) {
			return false;
		}

		Long billTypeId = mappingId.get();
		// The source bill type is read from the first source row only, and the map policy is
		// applied to it.
		Long srcBillTypeId = (Long) this.srcBillTypeReader.getValue(this.linkEntityMap.getSrcFldPropertys(),
				sourceRows.get(0));
		DynamicObject[] billTypeObjs = this.targetBillTypeObjs.values().toArray(new DynamicObject[0]);
		this.billTypeMapParser.tryGetTargetBillTypeIds(this.ruleContext.getRule().getBillTypeMapPolicy(), srcBillTypeId,
				billTypeObjs);

		// The policy forbids this source bill type from pushing to any target bill type.
		if (this.billTypeMapParser.isCannotPushAnyOne()) {
			String failMessage = String.format(
					ResManager.loadKDString("单据类型映射策略，禁止当前源单单据类型，下推到%s", "CreateTargetBillAction_8", "bos-mservice-botp",
							new Object[0]),
					this.targetMainType.getDisplayName().toString());
			addErrorReport(sourceRows, failMessage);
			return false;
		}

		// The policy allows nothing for this source type, so no target bill type can be chosen.
		if (this.billTypeMapParser.getOutBillTypeIds().isEmpty()) {
			String failMessage = ResManager.loadKDString("单据类型映射策略配置有误，当前源单类型，找不到可转换的目标单类型",
					"CreateTargetBillAction_9", "bos-mservice-botp", new Object[0]);
			addErrorReport(sourceRows, failMessage);
			return false;
		}
		// A non-zero formula result must be allowed by the policy; otherwise the first usable type
		// from the allowed list is taken.
		if ((billTypeId != null) && (Long.compare(0L, billTypeId.longValue()) != 0)) {
			if (this.billTypeMapParser.getOutCannotPushBillTypeIds().contains(billTypeId)) {
				String failMessage = String.format(
						ResManager.loadKDString("单据类型字段值计算公式，计算出的单据类型【%s】, 被单据类型映射策略限制下推",
								"CreateTargetBillAction_10", "bos-mservice-botp", new Object[0]),
						mappingName.get());
				addErrorReport(sourceRows, failMessage);
				return false;
			}
			if (!this.billTypeMapParser.getOutBillTypeIds().contains(billTypeId)) {
				String failMessage = String.format(ResManager.loadKDString(
						"单据类型字段值计算公式，计算出的单据类型【%s】, 不在单据类型映射策略允许下推的范围", "CreateTargetBillAction_11",
						"bos-mservice-botp", new Object[0]), mappingName.get());
				addErrorReport(sourceRows, failMessage);
				return false;
			}
		} else if (!this.billTypeMapParser.getOutBillTypeIds().isEmpty()) {
			// Fallback when the formula gave no value or 0: null means getEnabledBillTypeId has
			// already reported why.
			billTypeId = getEnabledBillTypeId(sourceRows, this.billTypeMapParser.getOutBillTypeIds());
			if (billTypeId == null) {
				return false;
			}
		}
		// Null or 0 at this point means no bill type could be chosen, and each source row gets a
		// field-calculation failure.
		if ((billTypeId != null) && (Long.compare(0L, billTypeId.longValue()) != 0)) {
			// Registers the bill type's default values and its layout scheme's defaults on the
			// model for the bill about to be created.
			this.modelProxy.putContextVariable("DEFAULT_BILLTYPE_ID", billTypeId);
			BillTypeDefValueProvider defValueProvider = new BillTypeDefValueProvider(billTypeId);
			this.modelProxy.addService(IDefValueProvider.class, defValueProvider);
			setLayoutScheme(billTypeId);
			return true;
		}
		String failMessage = String.format(
				ResManager.loadKDString("【%1$s】【%2$s】字段值计算失败", "CreateTargetBillAction_29",
						"bos-mservice-botp", new Object[0]),
				this.targetMainType.getDisplayName().toString(), this.billTypeProp.getDisplayName().toString());
		for (DynamicObject sourceRow : sourceRows) {
			this.buildReport.addErrorReport(getResultManager().getReporter(),
					this.linkEntityMap.getSrcFldPropertys(), sourceRow, failMessage);
		}
		return false;
	}

	/**
	 * Adds a layout default-value provider only when a scheme is found for the org and bill type.
	 */
	private void setLayoutScheme(Object billTypePkId) {
		Long layoutSchemeId = getLayoutSchemeId(billTypePkId);
		if (layoutSchemeId != null) {
			BillDefValueProvider billDefValueProvider = new BillDefValueProvider(layoutSchemeId);
			this.modelProxy.addService(IDefValueProvider.class, billDefValueProvider);
		}
	}

	/**
	 * A null defOrgId becomes org 0 and a blank bill type becomes 0; "200" parses to 200. A
	 * non-numeric id makes parseLong throw NumberFormatException.
	 */
	private Long getLayoutSchemeId(Object billTypePkId) {
		BillLayoutParameter blp = new BillLayoutParameter();
		Long newOrgValue = this.defOrgId;
		long orgId = 0L;
		if (newOrgValue != null) {
			orgId = newOrgValue.longValue();
		}
		blp.setOrgId(orgId);
		long billTypeId = 0L;
		if (StringUtils.isNotBlank(billTypePkId)) {
			billTypeId = Long.parseLong(billTypePkId.toString());
		}
		blp.setBillTypeId(billTypeId);
		BillLayoutSchemeAssignEntity layoutScheme = BillLayoutSchemeService
				.getLayoutScheme(this.targetMainType.getName(), blp);
		Long layoutSchemeId = null;
		if (layoutScheme != null) {
			layoutSchemeId = layoutScheme.getId();
		}
		return layoutSchemeId;
	}

	/**
	 * Writes one entry per source row, so every row of the failed group shows the message.
	 */
	private void addErrorReport(List<DynamicObject> sourceRows, String failMessage) {
		for (DynamicObject sourceRow : sourceRows) {
			this.buildReport.addErrorReport(getResultManager().getReporter(), this.linkEntityMap.getSrcFldPropertys(),
					sourceRow, failMessage);
		}
	}

	/**
	 * Returns true with mappingId unset when there is no formula or it yields null or 0, which
	 * leaves the choice to the policy fallback. mappingName is set only when the result exists, is
	 * enabled and is audited.
	 */
	private boolean execMappingBillType(List<DynamicObject> sourceRows, OutValue<Long> mappingId,
			OutValue<String> mappingName) {
		Long billTypeId = null;
		if (this.mappingBillType == null) {
			return true;
		}

		billTypeId = (Long) this.mappingBillType.calcMapValue(this.linkEntityMap.getSrcFldPropertys(), sourceRows);
		if ((billTypeId == null) || (Long.compare(0L, billTypeId.longValue()) == 0)) {
			return true;
		}
		mappingId.set(billTypeId);

		if (!this.targetBillTypeObjs.containsKey(billTypeId)) {
			String failMessage = String.format(ResManager
					.loadKDString("计算公式算出的单据类型Id【%s】无效", "CreateTargetBillAction_13", "bos-mservice-botp", new Object[0]),
					new Object[] { billTypeId.toString() });

			// The id is not a target bill type, so it is loaded to tell an unknown id from a bill
			// type of another form and to show its name.
			Object[] objs = BusinessDataReader.load(new Object[] { billTypeId },
					this.billTypeProp.getDynamicComplexPropertyType());
			if ((objs != null) && (objs.length > 0)) {
				DynamicObject obj = (DynamicObject) objs[0];
				failMessage = String.format(ResManager.loadKDString("计算公式算出的单据类型【%s】，不属于目标单，不能给字段赋值",
						"CreateTargetBillAction_14", "bos-mservice-botp", new Object[0]), obj.get("name").toString());
			}
			addErrorReport(sourceRows, failMessage);
			return false;
		}

		DynamicObject billTypeObj = this.targetBillTypeObjs.get(billTypeId);
		String billTypeName = billTypeObj.get("name").toString();
		String status = billTypeObj.getString("status");
		String enable = billTypeObj.getString("enable");
		// A bill type is usable only when enable is "1" and status is "C", ignoring case; these
		// checks match isEnabledBillType and isAuditdBillType.
		if (!StringUtils.equalsIgnoreCase("1", enable)) {
			String failMessage = String
					.format(ResManager.loadKDString("单据类型字段值计算公式，计算出的单据类型【%s】已经禁用",
							"CreateTargetBillAction_15", "bos-mservice-botp", new Object[0]), billTypeName);
			addErrorReport(sourceRows, failMessage);
			return false;
		}
		if (!StringUtils.equalsIgnoreCase("C", status)) {
			String failMessage = String
					.format(ResManager.loadKDString("单据类型字段值计算公式，计算出的单据类型【%s】未审核",
							"CreateTargetBillAction_16", "bos-mservice-botp", new Object[0]), billTypeName);
			addErrorReport(sourceRows, failMessage);
			return false;
		}
		mappingName.set(billTypeName);
		return true;
	}

	/**
	 * Returns the first id, in list order, that is both enabled and audited. With [1,2,3] where 1
	 * is disabled, 2 is unaudited and 3 passes, it returns 3. Ids missing from targetBillTypeObjs
	 * are skipped.
	 */
	private Long getEnabledBillTypeId(List<DynamicObject> sourceRows, List<Long> billTypeIds) {
		Long billTypeId = null;
		List<String> unAuditNames = new ArrayList();
		List<String> disableNames = new ArrayList();
		for (Long id : billTypeIds) {
			DynamicObject billTypeObj = this.targetBillTypeObjs.get(id);
			if (billTypeObj == null) {
				continue;
			}
			String billTypeName = billTypeObj.get("name").toString();
			if (!isEnabledBillType(billTypeObj)) {
				disableNames.add(billTypeName);
			} else {
				if (isAuditdBillType(billTypeObj)) {
					billTypeId = id;
					break;
				}
				unAuditNames.add(billTypeName);
			}
		}

		// The message depends on which name lists are non-empty; when both are empty every id was
		// missing, and the ids are listed as deleted.
		if (billTypeId == null) {
			String failMessage = null;
			if ((!disableNames.isEmpty()) && (!unAuditNames.isEmpty())) {
				failMessage = String.format(
						ResManager.loadKDString("目标单据类型【%1$s】未审核，【%2$s】已禁用", "CreateTargetBillAction_30",
								"bos-mservice-botp", new Object[0]),
						new Object[] { StringUtils.join(unAuditNames.toArray(), ","),
								StringUtils.join(disableNames.toArray(), ",") });
			} else if (!unAuditNames.isEmpty()) {
				failMessage = String
						.format(ResManager.loadKDString("目标单据类型【%s】未审核", "CreateTargetBillAction_18",
								"bos-mservice-botp", new Object[0]), StringUtils.join(unAuditNames.toArray(), ","));
			} else if (!disableNames.isEmpty()) {
				failMessage = String.format(ResManager.loadKDString("目标单据类型【%s】已禁用", "CreateTargetBillAction_19",
						"bos-mservice-botp", new Object[0]), StringUtils.join(disableNames.toArray(), ","));
			} else {
				failMessage = String
						.format(ResManager.loadKDString("目标单据类型【%s】已被删除", "CreateTargetBillAction_20",
								"bos-mservice-botp", new Object[0]), StringUtils.join(billTypeIds.toArray(), ","));
			}
			addErrorReport(sourceRows, failMessage);
		}
		return billTypeId;
	}

	private boolean isAuditdBillType(DynamicObject billTypeObj) {
		String status = billTypeObj.getString("status");
		return StringUtils.equalsIgnoreCase("C", status);
	}

	private boolean isEnabledBillType(DynamicObject billTypeObj) {
		String enable = billTypeObj.getString("enable");
		return StringUtils.equalsIgnoreCase("1", enable);
	}

	/**
	 * Loads through the cache and keys the result by bill type id, the key that
	 * execMappingBillType and getEnabledBillTypeId look up.
	 */
	private Map<Object, DynamicObject> loadBillTypeObjs() {
		QFilter[] filters = { new QFilter("billformid", "=", this.targetMainType.getName()) };
		return BusinessDataServiceHelper.loadFromCache("bos_billtype", "id, number, name, status, enable, isdefault",
				filters);
	}

	private Long getDefOrgId() {
		return this.defOrgId;
	}

	private void setDefOrgId(Long defOrgId) {
		this.defOrgId = defOrgId;
	}
}

/*
 * Compiles one conversion rule, taken from a SingleRuleContext, into the runtime objects the
 * conversion run executes: condition compilers, a LinkEntityMap and per-entity DependEntityMap
 * instances, plus attachment panel maps. compilePolicys runs the steps in a fixed order. The link
 * entity pass must come first, because the main org and bill type readers, the field map
 * classification, the filter variables and the group key builders all read or extend
 * linkEntityMap. Field mappings are sorted into the link entity map or into depend maps keyed by
 * target join keys, and are then regrouped by header, entry and sub-entry. Plugins can change the
 * row filter, the filter descriptions and the group keys through the plugin proxy events.
 * Configuration problems raise KDBizException with a localized message that names the rule.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.AttachmentPanelMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.LinkRecordType;
import kd.bos.entity.botp.plugin.args.AfterBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildRowConditionEventArgs.ConditionInfo;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.AttachmentPanelMap;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.group.SourceRowsGroupKeyBuilder;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 单据转换规则语义检查
 */
public class ConvertRuleCompiler {

	/**
	 * Resource project name passed to ResManager.loadKDString for every localized error message
	 * built here.
	 */
	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
	/**
	 * 运行时上下文
	 */
	private SingleRuleContext ruleContext;
	/**
	 * 单据转换规则
	 */
	private ConvertRuleElement rule;
	/**
	 * 规则运行条件表达式编译器
	 */
	private CRConditionCompiler ruleCondCompiler;
	/**
	 * 规则数据过滤表达式编译器
	 */
	private CRConditionCompiler dataFilterCompiler;
	/**
	 * 主组织映射
	 */
	private IMappingField mappingMainOrg;
	/**
	 * 单据类型映射
	 */
	private IMappingField mappingBillType;
	/**
	 * 关联主实体
	 */
	private LinkEntityMap linkEntityMap;
	/**
	 * 次要实体的赋值关系以及次要实体与主实体的关联关系
	 */
	private Map<String, DependEntityMap> dependEntityMaps = new HashMap<>();
	/**
	 * Keyed by target attachment panel key; the map stays empty when the rule has no attachment
	 * panel items.
	 */
	private Map<String, AttachmentPanelMap> attachmentPanelMaps = new HashMap<>();

	/**
	 * Only caches the context and its rule; every compiled field stays null until the matching
	 * compile method runs.
	 */
	public ConvertRuleCompiler(SingleRuleContext ruleContext) {
		this.ruleContext = ruleContext;
		this.rule = ruleContext.getRule();
	}

	/**
	 * Null until compileRunCondition has run.
	 */
	public CRConditionCompiler getRuleCondCompiler() {
		return ruleCondCompiler;
	}

	/**
	 * 获取规则数据过滤表达式编译器。
	 * @see CRConditionCompiler
	 */
	public CRConditionCompiler getDataFilterCompiler() {
		return dataFilterCompiler;
	}

	/**
	 * 获取主组织映射规则。
	 * @see IMappingField
	 */
	public IMappingField getMappingMainOrg() {
		return mappingMainOrg;
	}

	/**
	 * 获取单据类型映射规则。
	 * @see IMappingField
	 */
	public IMappingField getMappingBillType() {
		return mappingBillType;
	}

	/**
	 * 获取关联实体的赋值关系。
	 */
	public LinkEntityMap getLinkEntityMap() {
		return linkEntityMap;
	}

	/**
	 * 获取所有依赖实体的赋值关系。
	 */
	public Map<String, DependEntityMap> getDependEntityMaps() {
		return dependEntityMaps;
	}

	/**
	 * 获取附件面板转换关系。
	 */
	public Map<String, AttachmentPanelMap> getAttachmentPanelMaps() {
		return attachmentPanelMaps;
	}

	/**
	 * 编译规则运行条件表达式。
	 */
	public CRConditionCompiler compileRunCondition() {
		// Compiles the rule's run condition against the context and stores the compiler so
		// getRuleCondCompiler returns it afterwards.
		CRCondition condition = rule.getRunCondition();
		ruleCondCompiler = new CRConditionCompiler(condition);
		ruleCondCompiler.compile(ruleContext);
		return ruleCondCompiler;
	}

	/**
	 * 编译数据过滤表达式。
	 */
	public CRConditionCompiler compileRowCondition() {
		CRCondition condition = rule.getFilterPolicy().getCondition();
		// Plugins see the selected rows before the filter is built and may supply custom filters
		// or ask to ignore the rule's own filter policy.
		BeforeBuildRowConditionEventArgs eventArgs = new BeforeBuildRowConditionEventArgs();
		eventArgs.setSelectedRows(ruleContext.getSelectedRows());
		ruleContext.getPlugInProxy().fireBeforeBuildRowCondition(eventArgs);
		dataFilterCompiler = null;
		// When the rule policy is ignored, only the plugin's custom filters, expression and
		// description are compiled; otherwise they are compiled together with the rule's filter
		// condition.
		if (eventArgs.isIgnoreRuleFilterPolicy()) {
			dataFilterCompiler = new CRConditionCompiler(eventArgs.getCustQFilters(),
					eventArgs.getCustFilterExpression(), eventArgs.getCustFilterDesc());
		} else {
			dataFilterCompiler = new CRConditionCompiler(condition, eventArgs.getCustQFilters(),
					eventArgs.getCustFilterExpression(), eventArgs.getCustFilterDesc());
		}
		// Must run before compileFilterPolicy calls compileSubCondition and getVars on this
		// compiler.
		dataFilterCompiler.compile(ruleContext);
		return dataFilterCompiler;
	}

	/**
	 * 编译所有的策略。
	 */
	public void compilePolicys() {
		// 主表，子表，次要实体的实体主键映射关系
		compileLinkEntryPolicy();
		// 主组织映射
		compileMainOrgMapPolicy();
		// 单据类型映射
		compileBillTypeMapPolicy();
		// 附件面板映射
		compileAttachmentPanelMapPolicy();
		// 字段映射
		compileFieldMapPolicy();
		// 数据过滤
		compileFilterPolicy();
		// 分单策略
		compileGroupPolicy();
	}

	/**
	 * 编译关联实体策略。
	 */
	private void compileLinkEntryPolicy() {
		// A fresh map on every compile; compileMainLinkEntity has to run before compileLinkSet,
		// which reads the source and target link entity keys set there.
		linkEntityMap = new LinkEntityMap();
		compileMainLinkEntity();
		compileLinkSet();
	}

	private void compileMainOrgMapPolicy() {
		// A blank main org key, or a key the source type cannot resolve, gives a constant 0L
		// reader, so every source row reads 0 as its main org.
		String mainOrgKey = ruleContext.getContext().getSourceMainType().getMainOrg();
		IDataEntityProperty mainOrgProp = StringUtils.isBlank(mainOrgKey) ? null
				: ruleContext.getContext().getSourceMainType().findProperty(mainOrgKey);
		if (mainOrgProp == null) {
			IGetValueMode reader = new GetConstValue(0L);
			linkEntityMap.setSrcMainOrgReader(reader);
		} else {
			// Otherwise the main org is read from the source field, and each source-field variable
			// of the reader is registered on linkEntityMap so that the field is loaded with the
			// source rows.
			IGetValueMode reader = new GetSourceFieldValue(ruleContext, mainOrgProp.getName());
			linkEntityMap.setSrcMainOrgReader(reader);
			for (IVariableMode var : reader.getVars()) {
				if (var instanceof SourceFieldVariable) {
					linkEntityMap.addSourceField((SourceFieldVariable) var);
				}
			}
		}
	}

	private void compileBillTypeMapPolicy() {
		// Same scheme as the main org: a blank or unresolved bill type key yields a constant 0L
		// reader, otherwise a source-field reader whose fields are registered for loading.
		String billTypeKey = ruleContext.getContext().getSourceMainType().getBillType();
		IDataEntityProperty billTypeProp = StringUtils.isBlank(billTypeKey) ? null
				: ruleContext.getContext().getSourceMainType().findProperty(billTypeKey);
		if (billTypeProp == null) {
			IGetValueMode reader = new GetConstValue(0L);
			linkEntityMap.setSrcBillTypeReader(reader);
		} else {
			IGetValueMode reader = new GetSourceFieldValue(ruleContext, billTypeProp.getName());
			linkEntityMap.setSrcBillTypeReader(reader);
			for (IVariableMode var : reader.getVars()) {
				if (var instanceof SourceFieldVariable) {
					linkEntityMap.addSourceField((SourceFieldVariable) var);
				}
			}
		}
	}

	/**
	 * 编译附件面板映射策略。
	 */
	private void compileAttachmentPanelMapPolicy() {
		List<AttachmentPanelMapItem> mapItems = rule.getAttachmentPanelMapPolicy().getItems();
		// With no items, the map created at the field declaration, or by an earlier compile, is
		// left as it is.
		if (mapItems.isEmpty()) {
			return;
		}
		// A new map, so a second compile does not keep entries from the previous one.
		attachmentPanelMaps = new HashMap<>();
		for (AttachmentPanelMapItem attachmentMapItem : mapItems) {
			compileAttachmentPanelMapItem(attachmentMapItem);
		}
	}

	private void compileAttachmentPanelMapItem(AttachmentPanelMapItem attachmentMapItem) {
		BillEntityType sourceEntityType = ruleContext.getContext().getSourceMainType();
		BillEntityType targetEntityType = ruleContext.getContext().getTargetMainType();
		AttachmentPanelMap attachMap = new AttachmentPanelMap(sourceEntityType, targetEntityType);
		attachMap.setSourceAttachmentPanelKey(attachmentMapItem.getSourceAttachmentPanel());
		attachMap.setTargetAttachmentPanelKey(attachmentMapItem.getTargetAttachmentPanel());
		attachMap.setAttachmentPanelMergeType(attachmentMapItem.getAttachmentPanelMergeType());
		// Keyed by target panel: if two items target the same panel, the later item replaces the
		// earlier one.
		attachmentPanelMaps.put(attachmentMapItem.getTargetAttachmentPanel(), attachMap);
	}

	/**
	 * 编译字段映射策略项。
	 */
	private void compileFieldMapPolicy() {
		// Items are compiled in rule order, so if several target a main org or bill type property,
		// the last one is kept in mappingMainOrg or mappingBillType.
		for (FieldMapItem fieldMapItem : rule.getFieldMapPolicy().getFieldMaps()) {
			compileFieldMapItem(fieldMapItem);
		}

		// 从上面compileFieldMapItem中得到许多赋值关系集合，需要把其合并为主表、对应子表和次要实体的关联关系，方便后续执行过程中填值。
		compileDependEntityMaps();
	}

	/**
	 * 编译字段映射策略的单项映射关系
	 * @param fieldMapItem
	 */
	private void compileFieldMapItem(FieldMapItem fieldMapItem) {
		// Items that create cannot turn into a mapping field come back as null and are skipped.
		IMappingField mappingField = IMappingField.create(ruleContext, fieldMapItem);
		if (mappingField == null) {
			return;
		}

		// 组织以及单据类型比较特殊需要单独识别出来
		if (mappingField.getTargetFieldProp() instanceof MainOrgProp) {
			// The mapping is remembered here and is still classified below like any other field.
			mappingMainOrg = mappingField;
		} else if (mappingField.getTargetFieldProp() instanceof BillTypeProp) {
			mappingBillType = mappingField;
		}

		String joinTargetEntityKeys = mappingField.getJoinTargetEntityKeys();
		String joinSourceEntityKeys = mappingField.getJoinSourceEntityKeys();
		// A field goes to the link entity map when both of the link entity's join key strings
		// start with the field's join keys. This covers a field on the link entity itself or on an
		// entity whose join key is a leading part of the link entity's join key. Every other field
		// is collected per target join key for separate assignment.
		if (linkEntityMap.getJoinTargetEntityKeys().startsWith(joinTargetEntityKeys)
				&& linkEntityMap.getJoinSourceEntityKeys().startsWith(joinSourceEntityKeys)) {
			// 与关联主实体的赋值关系集合
			linkEntityMap.addMappingField(mappingField);
		} else {
			// 与次要实体的赋值关系及与关联主实体的关联关系，后续会单独执行赋值。
			DependEntityMap dependEntityMap = dependEntityMaps.get(joinTargetEntityKeys);
			// The first field for a target join key creates the map, typed by that field's parent
			// entity; later fields with the same key are appended.
			if (dependEntityMap == null) {
				dependEntityMap = createDependEntityMap(mappingField);
				dependEntityMaps.put(joinTargetEntityKeys, dependEntityMap);
			} else {
				dependEntityMap.addMappingField(mappingField);
			}
		}
	}

	/**
	 * 编译分录行的过滤策略。
	 */
	private void compileFilterPolicy() {
		// 编译数据行过滤规则
		compileRowCondition();
		// 编译子实体过滤条件
		dataFilterCompiler.compileSubCondition(ruleContext);
		// BeforeBuildRowConditon事件处理的对象是规则过滤表达式（不包含子实体过滤条件），需要分开处理,此处触发用于描述子实体过滤表达式
		fireAfterBuildRowCondition();
		
		// 过滤表达式用到的源单字段也加入预加载字段
		for (IVariableMode var : dataFilterCompiler.getVars()) {
			// Each filter variable is registered as a source field, so that the fields used by the
			// filter are preloaded along with the mapped fields.
			linkEntityMap.addSourceField((SourceFieldVariable) var);
		}
	}

	private void fireAfterBuildRowCondition() {
		// Only sub-entity condition compilers with a non-blank full expression are offered to
		// plugins; the rule filter itself was already offered in BeforeBuildRowCondition.
		AfterBuildRowConditionEventArgs afterBuildArgs = new AfterBuildRowConditionEventArgs();
		for (CRConditionCompiler item : dataFilterCompiler.getSubCondCompilers()) {
			if (StringUtils.isNotBlank(item.getFullExpression())) {
				afterBuildArgs.addCondition(item.getFullExpression());
			}
		}
		ruleContext.getPlugInProxy().fireAfterBuildRowCondition(afterBuildArgs);
		// Descriptions are matched back by expression text. Blank descriptions are dropped, so
		// those compilers keep their current description; if two conditions share an expression,
		// the last description wins.
		Map<String, String> conditionDescs = new HashMap<>(afterBuildArgs.getConditons().size());
		for (ConditionInfo item : afterBuildArgs.getConditons()) {
			if (StringUtils.isNotBlank(item.getDescription())) {
				conditionDescs.put(item.getExpression(), item.getDescription());
			}
		}
		// Every sub-condition compiler whose expression received a description gets it, including
		// compilers that repeat the same expression.
		for (CRConditionCompiler item : dataFilterCompiler.getSubCondCompilers()) {
			if (conditionDescs.containsKey(item.getFullExpression())) {
				item.setCustFilterDesc(conditionDescs.get(item.getFullExpression()));
			}
		}
	}

	private void compileGroupPolicy() {
		// 1. 生成分组标识生成器
		GroupByPolicy policy = rule.getGroupByPolicy();
		// All three keys depend on the entry and sub-entry keys that compileMainLinkEntity put
		// into linkEntityMap.
		String groupKey1 = compileGroupHead(policy);
		String groupKey2 = compileGroupEntry(policy);
		String groupKey3 = compileGroupSubEntry(policy);

		// 2. 触发事件，可以动态替换分组标识
		BeforeBuildGroupModeEventArgs eventArgs = new BeforeBuildGroupModeEventArgs(groupKey1, groupKey2, groupKey3);
		// Plugins may replace any of the three keys; the values read back afterwards are the ones
		// used.
		ruleContext.getPlugInProxy().fireBeforeBuildGroupMode(eventArgs);
		groupKey1 = eventArgs.getHeadGroupKey();
		groupKey2 = eventArgs.getEntryGroupKey();
		groupKey3 = eventArgs.getSubEntryGroupKey();

		// Only the missing-field error is turned into a rule-specific message; any other
		// KDBizException from the builders is rethrown as is.
		try {
			// 3. 生成标识生成器
			SourceRowsGroupKeyBuilder headGroupBuilder = new SourceRowsGroupKeyBuilder(ruleContext, groupKey1);
			// The header builder is always added; the entry and sub-entry builders are added only
			// for non-blank keys, in the order header, entry, sub-entry.
			linkEntityMap.addSourceRowsGroupKeyBuilders(headGroupBuilder);

			if (StringUtils.isNotBlank(groupKey2)) {
				SourceRowsGroupKeyBuilder entryGroupBuilder = new SourceRowsGroupKeyBuilder(ruleContext, groupKey2);
				linkEntityMap.addSourceRowsGroupKeyBuilders(entryGroupBuilder);
			}

			if (StringUtils.isNotBlank(groupKey3)) {
				SourceRowsGroupKeyBuilder subEntryGroupBuilder = new SourceRowsGroupKeyBuilder(ruleContext, groupKey3);
				linkEntityMap.addSourceRowsGroupKeyBuilders(subEntryGroupBuilder);
			}
		} catch (KDBizException exp) {
			// The rebuilt message uses the rule name and the second exception argument as the
			// missing field name.
			if (exp.getErrorCode().getCode().equals("bos.fieldNotExist")) {
				String errMessage = String.format(ResManager.loadKDString(
						"转换规则[%1$s]配置有误：分单策略/单据体行合并策略的分单依据字段/合并依据字段[%2$s]，在源单上已不存在，请修改转换规则",
						"ConvertRuleCompiler_6", BOS_MSERVICE_BOTP), ruleContext.getRule().getName(),
						exp.getArgs()[1]);
				throw new KDBizException(errMessage);
			}
			throw exp;
		}
	}

	private String compileGroupHead(GroupByPolicy policy) {
		// Defaults to the source header id. GroupByField with a blank field keeps id, AllInOne
		// switches to @all, and any other mode keeps id.
		String groupKey1 = "id";
		if (policy.getGroupByMode() == GroupByMode.GroupByField) {
			if (StringUtils.isNotBlank(policy.getGroupByField())) {
				groupKey1 = policy.getGroupByField();
			}
		} else if (policy.getGroupByMode() == GroupByMode.AllInOne) {
			groupKey1 = "@all";
		}

		return groupKey1;
	}

	private String compileGroupEntry(GroupByPolicy policy) {
		// Stays empty when the target has no entry key, so no entry-level builder is created;
		// otherwise it defaults to @all for modes other than OneToOne and GroupByField.
		String groupKey2 = "";
		if (StringUtils.isNotBlank(linkEntityMap.targetEntryKey)) {
			groupKey2 = "@all";
			// Picks the source primary key that identifies a row. If the target entry is the
			// target link entity, the key belongs to the source link entity when that is the
			// source entry or sub-entry; a header link entity keeps id. If the target entry is not
			// the link entity, the source entry key is used when one exists. For example, a target
			// entry linked to a source sub-entry with OneToOne gives each source sub-entry row its
			// own target entry row.
			boolean isLinkEntity = StringUtils.equalsIgnoreCase(linkEntityMap.getTargetEntryKey(),
					linkEntityMap.getTargetLinkEntityKey());
			String sourceEntryPKField = "id";
			if (isLinkEntity) {
				if (StringUtils.equals(linkEntityMap.getSourceLinkEntityKey(), linkEntityMap.getSourceEntryKey())) {
					sourceEntryPKField = linkEntityMap.getSourceEntryPKFullName();
				} else if (StringUtils.equals(linkEntityMap.getSourceLinkEntityKey(),
						linkEntityMap.getSourceSubEntryKey())) {
					sourceEntryPKField = linkEntityMap.getSourceSubEntryPKFullName();
				}
			} else {
				if (StringUtils.isNotBlank(linkEntityMap.sourceEntryKey)) {
					sourceEntryPKField = linkEntityMap.getSourceEntryPKFullName();
				}
			}
			if (policy.getGroupByMode2() == GroupByMode.OneToOne) {
				groupKey2 = sourceEntryPKField;
			} else if (policy.getGroupByMode2() == GroupByMode.GroupByField) {
				groupKey2 = policy.getGroupByField2();
				if (StringUtils.isBlank(groupKey2)) {
					groupKey2 = sourceEntryPKField;
				}
			}
		}
		return groupKey2;
	}

	private String compileGroupSubEntry(GroupByPolicy policy) {
		// Empty when the target has no sub-entry. The primary key prefers the source sub-entry,
		// then the source entry, then id, and is used by OneToOne or by GroupByField with a blank
		// field.
		String groupKey3 = "";
		if (StringUtils.isNotBlank(linkEntityMap.targetSubEntryKey)) {
			groupKey3 = "@all";
			String sourceSubEntryPKField = "id";
			if (StringUtils.isNotBlank(linkEntityMap.sourceSubEntryKey)) {
				sourceSubEntryPKField = linkEntityMap.getSourceSubEntryPKFullName();
			} else if (StringUtils.isNotBlank(linkEntityMap.sourceEntryKey)) {
				sourceSubEntryPKField = linkEntityMap.getSourceEntryPKFullName();
			}
			if (policy.getGroupByMode3() == GroupByMode.OneToOne) {
				groupKey3 = sourceSubEntryPKField;
			} else if (policy.getGroupByMode3() == GroupByMode.GroupByField) {
				groupKey3 = policy.getGroupByField3();
				if (StringUtils.isBlank(groupKey3)) {
					groupKey3 = sourceSubEntryPKField;
				}
			}
		}
		return groupKey3;
	}

	private void compileDependEntityMaps() {
		// Depend maps are sorted by the type of their target entity. If several maps target the
		// header, headMap keeps the last one iterated.
		DependEntityMap headMap = null;// 主表字段映射记录
		Map<EntityType, DependEntityMap> entryMaps = new HashMap<>();// 分录字段映射记录
		Map<EntityType, DependEntityMap> subEntryMaps = new HashMap<>();// 子分录字段映射记录

		// 按目标实体类型归类字段映射记录
		for (Entry<String, DependEntityMap> entry : dependEntityMaps.entrySet()) {
			DependEntityMap entityMap = entry.getValue();
			EntityType entityType = entityMap.getTargetEntity();
			if (entityType instanceof SubEntryType) {
				subEntryMaps.put(entityType, entityMap);
			} else if (entityType instanceof EntryType) {
				entryMaps.put(entityType, entityMap);
			} else if (entityType instanceof BillEntityType) {
				headMap = entityMap;
			}
		}

		// 将分录中与子分录源实体相同的映射关系合并到子分录
		for (Entry<EntityType, DependEntityMap> entry : subEntryMaps.entrySet()) {
			DependEntityMap subEntryMap = entry.getValue();
			mergeEntryDependEntityMap(subEntryMap, entryMaps);
		}

		// 重新登记子分录映射关系
		dependEntityMaps.clear();
		for (Entry<EntityType, DependEntityMap> entry : subEntryMaps.entrySet()) {
			dependEntityMaps.put(entry.getValue().getJoinTargetEntityKeys(), entry.getValue());
		}

		// 将分录的数据存入转换规则字段依赖Map中
		for (Entry<EntityType, DependEntityMap> entry : entryMaps.entrySet()) {
			DependEntityMap entityMap = entry.getValue();
			List<IMappingField> targetFields = entityMap.getTargetFields().get(entry.getKey());
			// An entry map that lost all of its fields to sub-entry merging has nothing left to
			// assign and is dropped.
			if (targetFields.isEmpty()) {
				continue;
			}
			// Throws KDBizException when the source entity cannot be compiled, stopping the whole
			// rule compile.
			compileDependSourceEntity(entityMap);
			dependEntityMaps.put(entityMap.getJoinTargetEntityKeys(), entityMap);
		}

		// 合并表头字段映射
		mergeHeadDependEntityMap(headMap);

		// 锚点实体赋值策略
		for (DependEntityMap entityMap : dependEntityMaps.values()) {
			// Runs only after every map is registered, because each anchor compile is given the
			// full dependEntityMaps registry and linkEntityMap.
			entityMap.compileAnchorEntity(ruleContext, linkEntityMap, dependEntityMaps);
		}
	}

	private void mergeEntryDependEntityMap(DependEntityMap subEntryMap, Map<EntityType, DependEntityMap> entryMaps) {
		// The sub-entry's source entity is compiled, or the compile fails, before its join source
		// keys are used for matching.
		compileDependSourceEntity(subEntryMap);

		String joinSourceEntityKey = subEntryMap.getJoinSourceEntityKeys();
		// The target sub-entry's parent is its target entry type, which is used to find that
		// entry's depend map.
		EntryType entryType = (EntryType) subEntryMap.getTargetEntity().getParent();
		DependEntityMap entryMap = entryMaps.get(entryType);
		if (entryMap != null) {
			List<IMappingField> targetFields = entryMap.getTargetFields().get(entryType);
			// Iterates over a copy because fields are removed from targetFields inside the loop;
			// removing while iterating the original list would throw
			// ConcurrentModificationException.
			List<IMappingField> list = new ArrayList<>();
			list.addAll(targetFields);
			for (IMappingField mappingField : list) {
				// Source join keys are compared ignoring case; each match moves from the entry map
				// into the sub-entry map.
				if (joinSourceEntityKey.equalsIgnoreCase(mappingField.getJoinSourceEntityKeys())) {
					subEntryMap.addMappingField(mappingField);
					targetFields.remove(mappingField);
				}
			}
		}
	}

	private void mergeHeadDependEntityMap(DependEntityMap targetHeadEntityMap) {
		// Null means the rule has no separately assigned header fields, so there is nothing to
		// merge.
		if (targetHeadEntityMap == null) {
			return;
		}
		// Indexes the current depend maps by source join keys, so header fields can join a map
		// that already reads the same source entity.
		Map<String, List<DependEntityMap>> srcEntityMaps = new HashMap<>();
		for (DependEntityMap entityMap : dependEntityMaps.values()) {
			String joinSourceEntityKeys = entityMap.getJoinSourceEntityKeys();
			if (!srcEntityMaps.containsKey(joinSourceEntityKeys)) {
				srcEntityMaps.put(joinSourceEntityKeys, new ArrayList<>());
			}
			srcEntityMaps.get(joinSourceEntityKeys).add(entityMap);
		}

		Map<String, List<IMappingField>> fieldGroups = new HashMap<>();
		// The header map was created for one target entity, so the first entry of its target
		// fields holds all of its fields.
		List<IMappingField> fields = targetHeadEntityMap.getTargetFields().entrySet().iterator().next().getValue();
		for (IMappingField mappingField : fields) {
			String sourceEntityKeys = mappingField.getJoinSourceEntityKeys();
			if (!fieldGroups.containsKey(sourceEntityKeys)) {
				fieldGroups.put(sourceEntityKeys, new ArrayList<>());
			}
			fieldGroups.get(sourceEntityKeys).add(mappingField);
		}

		Map<String, DependEntityMap> newEntityMaps = new HashMap<>();
		// Each group of header fields that share source join keys is attached to the first
		// existing map reading that source entity, or else to a new header-targeted map created
		// for those keys.
		for (Entry<String, List<IMappingField>> entry : fieldGroups.entrySet()) {
			String sourceEntityKeys = entry.getKey();
			List<IMappingField> mappingFields = entry.getValue();
			List<DependEntityMap> dependEntityMapList = srcEntityMaps.get(sourceEntityKeys);
			DependEntityMap dependEntityMap = newEntityMaps.get(sourceEntityKeys);
			if (dependEntityMapList != null && !dependEntityMapList.isEmpty()) {
				dependEntityMapList.get(0).addMappingFields(mappingFields);
			} else if (dependEntityMap != null) {
				dependEntityMap.addMappingFields(mappingFields);
			} else {
				DependEntityMap entityMap = new DependEntityMap(ruleContext.getContext().getTargetMainType());
				entityMap.addMappingFields(mappingFields);
				newEntityMaps.put(sourceEntityKeys, entityMap);
			}
		}

		// New header maps are registered under the target join keys with 1, 2, … appended, so maps
		// for different source entities do not overwrite one another. For example, two groups give
		// suffixes 1 and 2, in HashMap iteration order.
		int index = 1;
		for (Entry<String, DependEntityMap> entry : newEntityMaps.entrySet()) {
			DependEntityMap entityMap = entry.getValue();
			String joinTargetEntityKeys = entityMap.getJoinTargetEntityKeys() + String.valueOf(index);
			dependEntityMaps.put(joinTargetEntityKeys, entityMap);
			index++;
		}
	}

	private void compileDependSourceEntity(DependEntityMap entityMap) {
		// On failure the rule name and the map's own failure message are combined into the thrown
		// KDBizException.
		entityMap.compileSourceEntity();
		if (!entityMap.isCompileSuccess()) {
			String errMessage = String.format(
					ResManager.loadKDString("转换规则-[%1$s]配置不合理：%2$s", "ConvertRuleCompiler_3", BOS_MSERVICE_BOTP),
					rule.getName(), entityMap.getCompileFailMessage());
			throw new KDBizException(errMessage);
		}
	}

	private DependEntityMap createDependEntityMap(IMappingField mappingField) {
		// The depend map targets the entity that owns the mapped target field.
		EntityType targetEntity = (EntityType) mappingField.getTargetFieldProp().getParent();
		DependEntityMap entityMap = new DependEntityMap(targetEntity);
		entityMap.addMappingField(mappingField);
		return entityMap;
	}

	/**
	 * The source link entity is the header unless the policy names a source entry key; a key that
	 * the source bill does not contain throws.
	 */
	private void compileMainLinkEntity() {
		BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();
		EntityType srcEntity = srcMainType;
		if (StringUtils.isNotBlank(rule.getLinkEntityPolicy().getSourceEntryKey())) {
			srcEntity = srcMainType.getAllEntities().get(rule.getLinkEntityPolicy().getSourceEntryKey());
			if (srcEntity == null) {
				String errMessage = String.format(
						ResManager.loadKDString("转换规则-[%1$s]配置不合理：在源单上，找不到关联主实体%2$s",
								"ConvertRuleCompiler_4", BOS_MSERVICE_BOTP),
						rule.getName(), rule.getLinkEntityPolicy().getSourceEntryKey());
				throw new KDBizException(errMessage);
			}
		}
		linkEntityMap.setSourceLinkEntityKey(srcEntity.getName());
		// A sub-entry link entity also sets its parent as the entry key; an entry link entity
		// takes an optional sub-entry key from the policy; a header link entity sets neither.
		if (srcEntity instanceof SubEntryType) {
			linkEntityMap.setSourceEntryKey(((SubEntryType) srcEntity).getParent().getName());
			linkEntityMap.setSourceSubEntryKey(srcEntity.getName());
		} else if (srcEntity instanceof EntryType) {
			linkEntityMap.setSourceEntryKey(srcEntity.getName());
			if (StringUtils.isNotBlank(rule.getLinkEntityPolicy().getSourceSubEntryKey())) {
				linkEntityMap.setSourceSubEntryKey(rule.getLinkEntityPolicy().getSourceSubEntryKey());
			}
		}

		// The target side is resolved the same way, with its own error message when the target
		// entry key is unknown.
		BillEntityType tgtMainType = ruleContext.getContext().getTargetMainType();
		EntityType tgtEntity = tgtMainType;
		if (StringUtils.isNotBlank(rule.getLinkEntityPolicy().getTargetEntryKey())) {
			tgtEntity = tgtMainType.getAllEntities().get(rule.getLinkEntityPolicy().getTargetEntryKey());
			if (tgtEntity == null) {
				String errMessage = String.format(
						ResManager.loadKDString("转换规则-[%1$s]配置不合理：在目标单上，找不到关联主实体%2$s",
								"ConvertRuleCompiler_5", BOS_MSERVICE_BOTP),
						rule.getName(), rule.getLinkEntityPolicy().getTargetEntryKey());
				throw new KDBizException(errMessage);
			}
		}
		linkEntityMap.setTargetLinkEntityKey(tgtEntity.getName());
		if (tgtEntity instanceof SubEntryType) {
			linkEntityMap.setTargetSubEntryKey(tgtEntity.getName());
			linkEntityMap.setTargetEntryKey(((SubEntryType) tgtEntity).getParent().getName());
		} else if (tgtEntity instanceof EntryType) {
			linkEntityMap.setTargetEntryKey(tgtEntity.getName());
			if (StringUtils.isNotBlank(rule.getLinkEntityPolicy().getTargetSubEntryKey())) {
				linkEntityMap.setTargetSubEntryKey(rule.getLinkEntityPolicy().getTargetSubEntryKey());
			}
		}
	}

	/**
	 * 建立关联关系。
	 */
	private void compileLinkSet() {
		// 查找目标单关联主实体上存放关联关系的字段
		LinkEntryProp linkEntryProp = findLinkEntryProp();
		// Without a link entry property, no link or control field mappings are added, so the
		// target keeps no link record.
		if (linkEntryProp == null) {
			return;
		}
		// The target link entity is looked up again here so that control fields can be resolved on
		// it below.
		LinkEntryType linkEntryType = (LinkEntryType) linkEntryProp.getItemType();
		EntityType parentType = ruleContext.getContext().getTargetMainType().getAllEntities()
				.get(linkEntityMap.getTargetLinkEntityKey());
		linkEntityMap.setLinkEntryProp(linkEntryProp);
		TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(rule.getSourceEntityNumber(),
				linkEntityMap.getSourceLinkEntityKey());

		DynamicProperty sTableIdProp = linkEntryType.getSTableIdProp();
		DynamicProperty sBillIdProp = linkEntryType.getSBillIdProp();
		DynamicProperty sIdProp = linkEntryType.getSIdProp();
		// If any of the three source id properties is missing from the link entry type, linking
		// stops before any link field is added.
		if (sTableIdProp == null || sBillIdProp == null || sIdProp == null) {
			return;
		}

		// sTableId
		MappingSTableId mappingSTableId = new MappingSTableId(sTableIdProp, tableDefine.getTableId());
		linkEntityMap.addMappingField(mappingSTableId);
		// sBillId
		MappingSBillId mappingSBillId = new MappingSBillId(ruleContext, sBillIdProp);
		linkEntityMap.addMappingField(mappingSBillId);
		// sId
		MappingSId mappingSId = null;
		// The source row id comes from id when the source link entity is the header, from the
		// sub-entry primary key when it is the sub-entry, and otherwise from the entry primary
		// key.
		if (linkEntityMap.getSourceLinkEntityKey().equalsIgnoreCase(rule.getSourceEntityNumber())) {
			mappingSId = new MappingSId(ruleContext, sIdProp, "id");
		} else if (linkEntityMap.getSourceLinkEntityKey().equalsIgnoreCase(linkEntityMap.getSourceSubEntryKey())) {
			String srcSubEntryPK = linkEntityMap.getSourceSubEntryPKFullName();
			mappingSId = new MappingSId(ruleContext, sIdProp, srcSubEntryPK);
		} else {
			String srcEntryPK = linkEntityMap.getSourceEntryPKFullName();
			mappingSId = new MappingSId(ruleContext, sIdProp, srcEntryPK);
		}
		linkEntityMap.addMappingField(mappingSId);
		// 关联控制字段
		Map<String, FieldMapItem> fieldMaps = new HashMap<>(rule.getFieldMapPolicy().getFieldMaps().size());
		for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
			if (item.isValid()) {
				fieldMaps.put(item.getTargetFieldKey(), item);
			}
		}

		// A control field is mapped only when the target link entity has the original property,
		// the link entry has both the new and the old property, and a valid field map targets the
		// original key.
		for (Entry<String, DynamicProperty> entry : linkEntryType.getCtrlFieldProps().entrySet()) {
			String ctrlFieldKeyOri = entry.getKey();
			DynamicProperty ctrlFieldOri = (DynamicProperty) parentType.findProperty(ctrlFieldKeyOri);
			DynamicProperty ctrlFieldNew = entry.getValue();
			DynamicProperty ctrlFieldOld = linkEntryType.getOldCtrlFieldProps()
					.get(ctrlFieldKeyOri);
			FieldMapItem fieldMapItem = fieldMaps.get(ctrlFieldKeyOri);
			if (ctrlFieldOri != null && ctrlFieldNew != null && ctrlFieldOld != null && fieldMapItem != null
					&& fieldMapItem.isValid()) {
				MappingCtrlField mappingCtrlField = new MappingCtrlField(ruleContext, ctrlFieldOld, ctrlFieldNew,
						fieldMapItem);
				linkEntityMap.addMappingField(mappingCtrlField);
			}
		}
	}

	private LinkEntryProp findLinkEntryProp() {
		// OnlyCopy rules record no link, so no link entry property is looked up.
		if (rule.getLinkEntityPolicy().getLinkRecordType() == LinkRecordType.OnlyCopy) {
			return null;
		}
		if (StringUtils.isBlank(linkEntityMap.getTargetLinkEntityKey())) {
			return null;
		}

		BillEntityType tgtMainType = ruleContext.getContext().getTargetMainType();
		// 加载目标单的关联配置
		LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(tgtMainType.getName());
		if (linkSet == null || linkSet.getItems().isEmpty()) {
			return null;
		}
		LinkSetItemElement linkSetItem = null;
		for (LinkSetItemElement item : linkSet.getItems()) {
			if (linkEntityMap.getTargetLinkEntityKey().equalsIgnoreCase(item.getParentEntityKey())) {
				linkSetItem = item;
				break;
			}
		}

		// An item without a link entity key or table name cannot hold links and is treated as
		// none.
		if (linkSetItem == null || StringUtils.isBlank(linkSetItem.getLinkEntityKey())
				|| StringUtils.isBlank(linkSetItem.getTableName())) {
			return null;
		}

		EntityType parentType = tgtMainType.getAllEntities().get(linkEntityMap.getTargetLinkEntityKey());
		if (parentType == null) {
			return null;
		}
		// The link property is resolved on the target link entity by the key configured in the
		// link settings.
		return (LinkEntryProp) parentType.findProperty(linkSetItem.getLinkEntityKey());
	}
}

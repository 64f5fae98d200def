/*
 * Copies the convert-rule designer form's current values into a ConvertRuleElement. getRule always
 * fills the basic information. The link, bill type, field, attachment, grouping, filter, business
 * rule, plugin and option policies are filled only when both source and target entity numbers are
 * set, and the version-control data is applied last. Each list policy is cleared and rebuilt from
 * its entry rows, so form rows replace earlier items. The form view supplies the data model and
 * controls, and the plugin supplies the rule form helper used for the entity numbers. Two further
 * methods build option sets for the link-entity drop-downs.
 */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.extcontrol.domain.ExtControlLockDomain;
import kd.bos.entity.botp.AttachmentPanelMapItem;
import kd.bos.entity.botp.AttachmentPanelMapPolicy;
import kd.bos.entity.botp.BillTypeMapItem;
import kd.bos.entity.botp.BillTypeMapPolicy;
import kd.bos.entity.botp.BizRulePolicy;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.FilterPolicy;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.LinkRecordType;
import kd.bos.entity.botp.PlugInPolicy;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;

class GetRuleHelper {
	
	/**
	 * Form whose model and controls are read. Every helper reaches the model through this view.
	 */
	private IFormView view;
	/**
	 * Owning form plugin. It supplies entity numbers through its rule form helper and is passed to
	 * the version-control domain.
	 */
	private ConvertRuleEdit plugin;
	/**
	 * 版本管理领域对象
	 */
	private ExtControlLockDomain extControlDomain;
	
	/**
	 * All three collaborators are stored as given and used on each call. None of them is checked
	 * for null.
	 */
	public GetRuleHelper(IFormView view, ConvertRuleEdit plugin, ExtControlLockDomain extControlDomain) {
		this.view = view;
		this.plugin = plugin;
		this.extControlDomain = extControlDomain;
	}
	
	private IFormView getView() {
		return view;
	}
	
	private IDataModel getModel() {
		return view.getModel();
	}
	
	/**
     * 从界面数据读取规则
     */
    public ConvertRuleElement getRule(ConvertRuleElement rule) {
    	IDataModel model = getModel();
        // Called before any value is read, which is the ordering the basic-information reader's
        // own doc comment relies on.
        model.getDataEntity(true);
        
        // 基本信息
        getBaseInfo(rule);
        
        // With a blank source or target number, only the basic information is written and every
        // policy keeps its previous contents.
        if (!StringUtils.isBlank(rule.getSourceEntityNumber()) && !StringUtils.isBlank(rule.getTargetEntityNumber())) {
        	// 单据关联策略
            getLinkEntryPolicy(rule);
            
            // 单据类型映射策略
            getBillTypeMapPolicy(rule);
            
            // 字段映射策略
            getFieldMapPolicy(rule);

            // 附件面板映射策略
            getAttachmentPanelMapPolicy(rule);
            
            // 单据聚合策略
            getGroupByPolicy(rule);
            
            // 过滤策略
            getFilterPolicyPolicy(rule);
            
            // 业务规则设置
            getBizRulePolicy(rule);
            
            // 插件设置
            getPluginPolicy(rule);
            
            // 选项设置
            getOptionPolicy(rule);
            
            // 版本管理策略
            extControlDomain.setExtControlDataToConvertRule(plugin, rule);
        }
        return rule;
    }
    
    /**
     * 在getDataentity之后
     */
    private void getBaseInfo(ConvertRuleElement rule) {
    	// Names and filter descriptions are written only for the current request language. Items
    	// already held for other languages in the LocaleString are left as they were.
    	String localeId = RequestContext.get().getLang().toString();
        if (rule.getName() == null)
            rule.setName(new LocaleString());
        
        // 规则名称
        rule.getName().setItem(localeId, (String) getModel().getValue("fname"));
        // 默认规则
        rule.setDefRule((Boolean) getModel().getValue("fdefault"));
        // 启用状态
        rule.setEnabled((Boolean) getModel().getValue("fenabled"));
        // 单据列表操作显示
        rule.setVisibled((Boolean) getModel().getValue("fvisibled"));
        // 单据列表操作可控
        rule.setVisibledCtrl((Boolean) getModel().getValue("fvisibledctrl"));
        // 单据菜单显示
        rule.setDrawVisibled((Boolean) getModel().getValue("fdrawvisibled"));
        // 自动保存
        rule.setAutoSave(Boolean.parseBoolean(getModel().getValue("fautosave").toString()));
        // 单据下推
        rule.setBillPush((Boolean) getModel().getValue("fbillpush"));
        
        // 执行条件
        String runConditionJson = (String) getModel().getValue("fruncondition");
        // A blank run-condition JSON clears the condition. Otherwise the JSON is deserialized into
        // a new CRCondition.
        if (StringUtils.isBlank(runConditionJson)) {
            rule.setRunCondition(null);
        } else {
            CRCondition condition = SerializationUtils.fromJsonString(runConditionJson, CRCondition.class);
            rule.setRunCondition(condition);
        }
    }
    
    /**
     * 单据关联策略
     */
    private void getLinkEntryPolicy(ConvertRuleElement rule) {
    	String targetLinkEntry = (String) getModel().getValue("ftargetentrykey");
        String targetLinkSubEntry = (String) getModel().getValue("ftargetsubentrykey");
        String sourceLinkEntry = (String) getModel().getValue("fsourceentrykey");
        String sourceLinkSubEntry = (String) getModel().getValue("fsourcesubentrykey");
        String sourceLayout = (String) getModel().getValue("fsourcelayout");
        // The check box chooses the link-record type: checked gives Link, unchecked gives
        // OnlyCopy.
        boolean linkRecord = (Boolean) getModel().getValue("flinkrecord");
        
        LinkEntityPolicy policy = rule.getLinkEntityPolicy();
        policy.setTargetEntryKey(targetLinkEntry);
        policy.setTargetSubEntryKey(targetLinkSubEntry);
        
        policy.setSourceEntryKey(sourceLinkEntry);
        policy.setSourceSubEntryKey(sourceLinkSubEntry);
        
        policy.setSourceLayout(sourceLayout);
        if (linkRecord)
            policy.setLinkRecordType(LinkRecordType.Link);
        else
            policy.setLinkRecordType(LinkRecordType.OnlyCopy);
    }
    
    /**
     * 单据类型映射策略
     */
    public void getBillTypeMapPolicy(ConvertRuleElement rule) {
        BillTypeMapPolicy policy = rule.getBillTypeMapPolicy();
        policy.getItems().clear();
        DynamicObjectCollection rows = getModel().getEntryEntity("billtypemappolicy");
        // The sequence starts at 1 and rises by one for every row, so items are numbered in row
        // order.
        int seq = 1;
        for (DynamicObject row : rows) {
            BillTypeMapItem mapItem = new BillTypeMapItem();
            mapItem.setId(row.getString("billtypemapitemid"));
            mapItem.setSeq(seq);
            
            String sourceType = row.getString("sourcebilltype");
            // "All" and "Others" (any case) are stored with bill type id 0. Other non-blank text
            // is parsed as a numeric id, so "1024" gives Spec with id 1024. A blank value gives
            // Spec with id 0.
            if (StringUtils.equalsIgnoreCase(sourceType, "All")) {
                mapItem.setSourceType("All");
                mapItem.setSourceBillTypeId(0L);
            } else if (StringUtils.equalsIgnoreCase(sourceType, "Others")) {
                mapItem.setSourceType("Others");
                mapItem.setSourceBillTypeId(0L);
            } else if (StringUtils.isNotBlank(sourceType)) {
                mapItem.setSourceType("Spec");
                mapItem.setSourceBillTypeId(Long.parseLong(sourceType));
            } else {
                mapItem.setSourceType("Spec");
                mapItem.setSourceBillTypeId(0L);
            }
            
            String pushType = row.getString("pushtype");
            String targetBillTypeId = row.getString("targetbilltype");
            mapItem.setPushType(pushType);
            // The target id is kept only when it is non-blank and the push type is Spec or NoSpec,
            // ignoring case. Every other case stores 0.
            if (StringUtils.isBlank(targetBillTypeId))
                mapItem.setTargetBillTypeId(0L);
            else if (StringUtils.equalsIgnoreCase(pushType, "Spec") || StringUtils.equalsIgnoreCase(pushType, "NoSpec"))
                mapItem.setTargetBillTypeId(Long.parseLong(targetBillTypeId));
            else
                mapItem.setTargetBillTypeId(0L);
            
            policy.getItems().add(mapItem);
            seq++;
        }
    }
    
    /**
     * 附件面板映射策略
     */
	public void getAttachmentPanelMapPolicy(ConvertRuleElement rule) {
		AttachmentPanelMapPolicy policy = rule.getAttachmentPanelMapPolicy();
		policy.getItems().clear();
		DynamicObjectCollection rows = getModel().getEntryEntity("attachmentpanelmappolicy");
		// The row texts are copied unchanged, and the sequence is numbered from 1 in row order, as
		// for bill type items.
		int seq = 1;
		for (DynamicObject row : rows) {
			AttachmentPanelMapItem mapItem = new AttachmentPanelMapItem();
            mapItem.setId(row.getString("attachmentpanelmapitemid"));
            mapItem.setSeq(seq);
            
            String sourceAttachmentPanel = row.getString("sourceattachmentpanel");
            mapItem.setSourceAttachmentPanel(sourceAttachmentPanel);
            
            String targetAttachmentPanel = row.getString("targetattachmentpanel");
            mapItem.setTargetAttachmentPanel(targetAttachmentPanel);
            
            String attachmentPanelMergeType = row.getString("attachmentmergetype");
            mapItem.setAttachmentPanelMergeType(attachmentPanelMergeType);

            policy.getItems().add(mapItem);
            seq++;
		}
	}
    
    /**
     * 字段映射策略
     */
    private void getFieldMapPolicy(ConvertRuleElement rule) {
        FieldMapPolicy policy = rule.getFieldMapPolicy();
        policy.getFieldMaps().clear();
        DynamicObjectCollection rows = getModel().getEntryEntity("fieldmappolicy");
        
        for (DynamicObject row : rows) {
            FieldMapItem item = new FieldMapItem();
            
            // 目标字段
            String targetFieldKey = row.getString("ftargetfield");
            // Rows without a target field are dropped entirely, so they never appear in the
            // rebuilt field map list.
            if (StringUtils.isBlank(targetFieldKey))
                continue;
            item.setTargetFieldKey(targetFieldKey);

            // 转换方式
            String convertTypeFldValue = row.getString("fconverttype");
            // A blank conversion type defaults to source-field mapping. Any other text must be an
            // integer matching a FieldConvertType value.
            int convertType = StringUtils.isBlank(convertTypeFldValue) ? FieldConvertType.SourceField.getValue()
                    : Integer.parseInt(convertTypeFldValue);

            // 源单字段
            String sourceFieldKey = row.getString("fsourcefield");

            // 表达式
            String formula = row.getString("ffieldformula");
            // The formula column holds JSON whose type depends on the conversion: CRFormula for
            // formula and constant, CRValByConditions for by-condition. The source field key is
            // stored only for source-field mapping, and a blank formula leaves the matching item
            // field unset.
            if (FieldConvertType.SourceField.getValue() == convertType) {
                item.setFieldConvertType(FieldConvertType.SourceField);
                item.setSourceFieldKey(sourceFieldKey);
            } else if (FieldConvertType.Formula.getValue() == convertType) {
                item.setFieldConvertType(FieldConvertType.Formula);
                if (StringUtils.isNotBlank(formula)) {
                    CRFormula crFormula = SerializationUtils.fromJsonString(formula, CRFormula.class);
                    item.setFormula(crFormula);
                }
            } else if (FieldConvertType.ByCondition.getValue() == convertType) {
                item.setFieldConvertType(FieldConvertType.ByCondition);
                if (StringUtils.isNotBlank(formula)) {
                    CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula, CRValByConditions.class);
                    item.setValByConditions(valByConditions);
                }
            } else if (FieldConvertType.CONSTANT.getValue() == convertType) {
				item.setFieldConvertType(FieldConvertType.CONSTANT);
				if (StringUtils.isNotBlank(formula)) {
					CRFormula constant = SerializationUtils.fromJsonString(formula, CRFormula.class);
					item.setConstant(constant);
				}
			}

            String sumTypeFldValue = row.getString("fsumtype");
            // A blank sum type defaults to First. Otherwise the integer is mapped with
            // FieldSumType.valueOf.
            int sumType = StringUtils.isBlank(sumTypeFldValue) ? FieldSumType.First.getValue()
                    : Integer.parseInt(sumTypeFldValue);
            item.setFieldSumType(FieldSumType.valueOf(sumType));

            item.setDrawFilter(row.getBoolean("fdrawfilter"));
            
            item.setDrawAgainFilter(row.getBoolean("fdrawagainfilter"));
            
            policy.getFieldMaps().add(item);
        }
    }
    
    /**
     * 单据聚合策略
     */
    private void getGroupByPolicy(ConvertRuleElement rule) {
        getModel();
        GroupByPolicy policy = rule.getGroupByPolicy();

        // The three combo values hold integer codes for the bill, entry and sub-entry grouping
        // modes, and each code is converted with GroupByMode.valueOf.
        int comboInt = Integer.parseInt((String) getModel().getValue("g_billcombo"));
        policy.setGroupByMode(GroupByMode.valueOf(comboInt));

        comboInt = Integer.parseInt((String) getModel().getValue("g_entrycombo"));
        policy.setGroupByMode2(GroupByMode.valueOf(comboInt));

        comboInt = Integer.parseInt((String) getModel().getValue("g_subentrycombo"));
        policy.setGroupByMode3(GroupByMode.valueOf(comboInt));

        // Each grouping level has its own entry grid. Each grid's field keys become one
        // comma-separated string for that level.
        String groupByField = getGroupByField("g_billentry", "g_billentrykey");
        String groupByField2 = getGroupByField("g_entry", "g_entrykey");
        String groupByField3 = getGroupByField("g_subentry", "g_subentrykey");

        policy.setGroupByField(groupByField);
        policy.setGroupByField2(groupByField2);
        policy.setGroupByField3(groupByField3);
    }
    
    /**
     * Collects the key column of every row in the named entry in row order, then joins the values
     * with commas. For example, rows "a" and "b" give "a,b".
     */
    public String getGroupByField(String entryKey, String key) {
        List<String> list = new ArrayList<String>(10);
        int count = getModel().getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            String fieldKey = (String) getModel().getValue(key, i);
            list.add(fieldKey);
        }
        return StringUtils.join(list.toArray(), ",");
    }
    
    /**
     * 过滤设置
     */
    private void getFilterPolicyPolicy(ConvertRuleElement rule) {
        FilterPolicy filterPolicy = rule.getFilterPolicy();
        // The condition, and below it the description, are created when absent, so the setters
        // that follow always have an object to write into.
        if (filterPolicy.getCondition() == null)
            filterPolicy.setCondition(new CRCondition());
        
        // The filter condition is taken from the FilterGrid control's state instead of the data
        // model.
        FilterGrid filterGrid = (FilterGrid) getView().getControl("filtergrid");
        FilterGrid.FilterGridState fgs = filterGrid.getFilterGridState();
        filterPolicy.getCondition().setFilterCondition(fgs.getFilterCondition());
        
        String localeId = RequestContext.get().getLang().toString();
        if (filterPolicy.getCondition().getDescription() == null)
            filterPolicy.getCondition().setDescription(new LocaleString());
        
        filterPolicy.getCondition().getDescription().setItem(localeId,
                ((OrmLocaleValue) getModel().getValue("filterdesc")).getLocaleValue());
    }
    
    /**
     * 业务规则设置
     */
    private void getBizRulePolicy(ConvertRuleElement rule) {
        String entityKey = "bizrulepolicy";
        int rowCount = getModel().getEntryRowCount(entityKey);
        BizRulePolicy policy = rule.getBizRulePolicy();
        policy.getActions().clear();
        // Blank rows are skipped, but the sequence is the row index plus one, so gaps remain. For
        // example, filled rows 0 and 2 get seq 1 and 3.
        for (int row = 0; row < rowCount; row += 1) {
            String bizRuleJson = (String) getModel().getValue("br_bizruleitem", row);
            if (StringUtils.isBlank(bizRuleJson))
                continue;
                
            // Each row stores a whole business rule as JSON, and the row's enabled box overrides
            // the enabled flag after deserialization.
            CRBizRuleElement bizRule = SerializationUtils.fromJsonString(bizRuleJson, CRBizRuleElement.class);
            bizRule.setSeq(row + 1);
            bizRule.setEnabled((Boolean) getModel().getValue("br_enabled", row));
            policy.getActions().add(bizRule);
        }
    }
    
    /**
     * 插件设置
     */
    private void getPluginPolicy(ConvertRuleElement rule) {
        String entityKey = "pluginpolicy";
        int rowCount = getModel().getEntryRowCount(entityKey);
        PlugInPolicy policy = rule.getPlugInPolicy();
        policy.getPlugins().clear();
        // Plugins follow the same pattern as business rules: blank rows are skipped, the sequence
        // is the row index plus one, and the row's check box sets the enabled flag.
        for (int row = 0; row < rowCount; row++) {
            String crplugJson = (String) getModel().getValue("f_pl_plugin", row);
            if (StringUtils.isBlank(crplugJson))
                continue;
            
            CRPlugin crPlugin = SerializationUtils.fromJsonString(crplugJson, CRPlugin.class);
            crPlugin.setSeq(row + 1);
            crPlugin.setEnabled((Boolean) getModel().getValue("f_pl_enabled", row));
            policy.getPlugins().add(crPlugin);
        }
    }

    /**
     * 选项设置
     */
    private void getOptionPolicy(ConvertRuleElement rule) {
        // Forms without the push-mutex field skip every option below and keep the rule's existing
        // option values.
        if (getModel().getProperty("pushmutex") == null) // 界面无选项设置字段
            return;
        
        rule.getOptionPolicy().setPushMutex((Boolean) getModel().getValue("pushmutex"));
        rule.getOptionPolicy().setPushOneTime((Boolean) getModel().getValue("pushonetime"));
        rule.getOptionPolicy().setCheckBaseEnable((Boolean) getModel().getValue("checkbaseenable"));
        rule.getOptionPolicy().setMulComboBaseEnableStr((String) getModel().getValue("mulcombobaseenable"));
        
        // 报告
        rule.getOptionPolicy().setCreateReport((Boolean) getModel().getValue("createreport"));
        // The report start and end times are copied as Date values, and either may be whatever the
        // model holds, including null.
        rule.getOptionPolicy().setReportStartTime((Date) getModel().getValue("reportstarttime"));
        rule.getOptionPolicy().setReportEndTime((Date) getModel().getValue("reportendtime"));
        // 转换快照
        rule.getOptionPolicy().setConvertSnapshot((Boolean) getModel().getValue("convertsnapshot"));
    }
    
    /**
     * 添加目标实体和分录实体到单据关联策略的目标实体下拉框中
     */
    public HashSet<String> getTargetLinkEntitys() {
        // Contains the entity number, plus the entry key and sub-entry key when they are set. A
        // sub-entry key is added only when an entry key was added, so an entry key equal to the
        // entity number also keeps the sub-entry out.
        HashSet<String> linkEntitys = new HashSet<>();
        String entityNumber = plugin.getRuleFormHelper().getTargetEntityNumber();
        linkEntitys.add(entityNumber);
        String linkEntry = (String) getModel().getValue("ftargetentrykey");
        String linkSubEntry = (String) getModel().getValue("ftargetsubentrykey");
        if (StringUtils.isNotBlank(linkEntry) && !linkEntitys.contains(linkEntry)) {
            linkEntitys.add(linkEntry);
            if (StringUtils.isNotBlank(linkSubEntry) && !linkEntitys.contains(linkSubEntry))
                linkEntitys.add(linkSubEntry);
        }
        return linkEntitys;
    }
    
    /**
     * 添加源单实体和分录实体到单据关联策略的源实体下拉框中
     */
    public HashSet<String> getSourceLinkEntitys() {
        // Same as the target version, but built from the source entity number and the source entry
        // and sub-entry keys. For example, entity "x" with entry "e1" and a blank sub-entry gives
        // {"x", "e1"}.
        HashSet<String> linkEntitys = new HashSet<>();
        String entityNumber = plugin.getRuleFormHelper().getSourceEntityNumber();
        linkEntitys.add(entityNumber);
        String linkEntry = (String) getModel().getValue("fsourceentrykey");
        String linkSubEntry = (String) getModel().getValue("fsourcesubentrykey");
        if (StringUtils.isNotBlank(linkEntry) && !linkEntitys.contains(linkEntry)) {
            linkEntitys.add(linkEntry);
            if (StringUtils.isNotBlank(linkSubEntry) && !linkEntitys.contains(linkSubEntry))
                linkEntitys.add(linkSubEntry);
        }
        return linkEntitys;
    }
    
}

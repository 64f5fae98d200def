/*
 * Holds the compiled mapping state for one source-to-target entity pair in bill conversion: source
 * field variables and target mapping fields grouped by owning entity, the source rows and their
 * grouping, and the source query. Mapping fields and row-group key builders are registered first
 * through the add methods, which collect their source-field variables into sourceFields.
 * compileSelectString then turns those variables into an aliased select list and a
 * BotpQueryParameter, and sets up readers for the source bill, entry and sub-entry ids and
 * sequence numbers. Subclasses read the aliases, property map and readers during conversion.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKeyBuilder;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.botp.convert.query.BotpQueryParameter;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.service.botp.convert.var.UnknowVariable;

/**
 * 实体映射的一些处理，供子类使用
 */
public abstract class AbstractEntityMap {
    /**
     * 源数据包Key
     */
    protected String sourceEntryKey;

    /**
     * 源数据子分录Key
     */
    protected String sourceSubEntryKey;

    /**
     * 源数据字段
     */
    protected Map<EntityType, List<SourceFieldVariable>> sourceFields =
            new HashMap<EntityType, List<SourceFieldVariable>>();
    /**
     * Cached result of getJoinSourceEntityKeys, built lazily there and set back to null by
     * addSourceField so the next call rebuilds it.
     */
    protected String sourceEntityKeys;

    /**
     * 读取源FID变量处理器
     */
    private IGetValueMode srcBillIdReader;

    /**
     * 读取源分录id变量处理器
     */
    private IGetValueMode srcEntryIdReader;

    /**
     * 读取源分录seq变量处理器
     */
    private IGetValueMode srcEntrySeqReader;

    /**
     * 读取源子分录id变量处理器
     */
    private IGetValueMode srcSubEntryIdReader;

    /**
     * 读取源子分录seq变量处理器
     */
    private IGetValueMode srcSubEntrySeqReader;

    /**
     * 目标数据包key
     */
    protected String targetEntryKey;

    /**
     * 目标数据子分录key
     */
    protected String targetSubEntryKey;

    /**
     * 目标数据字段
     */
    protected Map<EntityType, List<IMappingField>> targetFields =
            new HashMap<EntityType, List<IMappingField>>();
    /**
     * Cached result of getJoinTargetEntityKeys; nothing here resets it, so changing the target
     * entry keys after the first call leaves the returned string unchanged.
     */
    protected String targetEntityKeys;

    /**
     * 查询源时, 取数SQL的字段部分
     */
    protected String srcSelectString;
    /**
     * SELECT中各字段的别名
     */
    protected Map<String, String> srcFldAlias = new HashMap<String, String>();
    /**
     * 查询源时, 行范围
     */
    protected List<QFilter> qFilters = new ArrayList<QFilter>();
    /**
     * 各个字段的Property
     */
    protected Map<String, DynamicProperty> srcFldPropertys = new HashMap<String, DynamicProperty>();
    /**
     * 查询源时, 查询参数
     */
    protected BotpQueryParameter queryParameter;

    /**
     * 单据转换当前单据的各源行
     */
    protected List<DynamicObject> sourceRows = new ArrayList<DynamicObject>();
    /**
     * 源行分组Key构建器
     */
    protected List<SourceRowsGroupKeyBuilder> sourceRowsGroupKeyBuilders =
            new ArrayList<SourceRowsGroupKeyBuilder>();
    /**
     * 源行分组的结果：分组Key、分组返回给了哪些行
     */
    protected SourceRowsGroup sourceRowsGroup;

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public void setSourceEntryKey(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    /**
     * Path of the entry primary key, for example sourceEntryKey "entry" gives "entry.id".
     */
    public String getSourceEntryPKFullName() {
        return sourceEntryKey + ".id";
    }

    public String getSourceEntrySeqFullName() {
        return sourceEntryKey + ".seq";
    }

    public String getSourceSubEntryKey() {
        return sourceSubEntryKey;
    }

    public void setSourceSubEntryKey(String sourceSubEntryKey) {
        this.sourceSubEntryKey = sourceSubEntryKey;
    }

    /**
     * Sub-entry paths nest under the entry key, for example "entry" and "sub" give "entry.sub.id".
     */
    public String getSourceSubEntryPKFullName() {
        return sourceEntryKey + "." + sourceSubEntryKey + ".id";
    }

    public String getSourceSubEntrySeqFullName() {
        return sourceEntryKey + "." + sourceSubEntryKey + ".seq";
    }

    public Map<EntityType, List<SourceFieldVariable>> getSourceFields() {
        return sourceFields;
    }

    public IGetValueMode getSrcBillIdReader() {
        return srcBillIdReader;
    }

    public IGetValueMode getSrcEntryIdReader() {
        return srcEntryIdReader;
    }

    public IGetValueMode getSrcEntrySeqReader() {
        return srcEntrySeqReader;
    }

    public IGetValueMode getSrcSubEntryIdReader() {
        return srcSubEntryIdReader;
    }

    public IGetValueMode getSrcSubEntrySeqReader() {
        return srcSubEntrySeqReader;
    }

    /**
     * Flattens the per-entity lists into one map keyed by variable name. When two entities hold a
     * variable with the same name, the one reached first in HashMap iteration wins, so which one
     * is kept is not fixed.
     */
    public Map<String, SourceFieldVariable> getAllSourceFields() {
        Map<String, SourceFieldVariable> fields = new HashMap<String, SourceFieldVariable>();
        for (Map.Entry<EntityType, List<SourceFieldVariable>> entityItem : sourceFields
                .entrySet()) {
            for (SourceFieldVariable srcFldVar : entityItem.getValue()) {
                // 同名变量只保留第一个
                String var = srcFldVar.getVar();
                if (!fields.containsKey(var)) {
                    fields.put(var, srcFldVar);
                }
            }
        }
        return fields;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public void setTargetEntryKey(String targetEntryKey) {
        this.targetEntryKey = targetEntryKey;
    }

    public String getTargetSubEntryKey() {
        return targetSubEntryKey;
    }

    public void setTargetSubEntryKey(String targetSubEntryKey) {
        this.targetSubEntryKey = targetSubEntryKey;
    }

    public Map<EntityType, List<IMappingField>> getTargetFields() {
        return targetFields;
    }

    public String getSrcSelectString() {
        return srcSelectString;
    }

    public void setSrcSelectString(String srcSelectString) {
        this.srcSelectString = srcSelectString;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public Map<String, String> getSrcFldAlias() {
        return srcFldAlias;
    }

    /**
     * Returns the live map and shares its lock with setSrcFldPropertys.
     */
    public synchronized Map<String, DynamicProperty> getSrcFldPropertys() {
        return srcFldPropertys;
    }

    /**
     * Fills the map only while it is empty, so the first non-empty map passed in wins and later
     * calls are ignored.
     */
    public synchronized void setSrcFldPropertys(Map<String, DynamicProperty> map) {
        if (srcFldPropertys.isEmpty()) {
            srcFldPropertys.putAll(map);
        }
    }

    /**
     * Stays null until compileSelectString has run.
     */
    public synchronized BotpQueryParameter getQueryParameter() {
        return queryParameter;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public SourceRowsGroup getSourceRowsGroup() {
        return sourceRowsGroup;
    }

    public void setSourceRowsGroup(SourceRowsGroup sourceRowsGroup) {
        this.sourceRowsGroup = sourceRowsGroup;
    }

    public List<SourceRowsGroupKeyBuilder> getSourceRowsGroupKeyBuilders() {
        return sourceRowsGroupKeyBuilders;
    }

    /**
     * 添加一个映射字段
     */
    public void addMappingField(IMappingField mappingField) {
        // The target property's parent must be an EntityType, since the cast fails otherwise;
        // fields are bucketed per owning entity.
        EntityType entityType = (EntityType) mappingField.getTargetFieldProp().getParent();
        if (!targetFields.containsKey(entityType)) {
            targetFields.put(entityType, new ArrayList<IMappingField>());
        }
        targetFields.get(entityType).add(mappingField);

        // 映射字段的来源fld
        for (SourceFieldVariable srcFieldVar : mappingField.getSrcFieldVars()) {
            addSourceField(srcFieldVar);
        }
    }

    /**
     * 添加多个映射字段
     */
    public void addMappingFields(List<IMappingField> mappingFields) {
        for (IMappingField mappingField : mappingFields) {
            addMappingField(mappingField);
        }
    }

    /**
     * 添加一个源字段
     */
    public void addSourceField(SourceFieldVariable srcFldVar) {
        // Null variables are skipped, so mapping fields and group keys may carry null entries.
        if (srcFldVar == null) {
            return;
        }

        EntityType srcEntityType = (EntityType) srcFldVar.getSourceField().getParent();
        if (!sourceFields.containsKey(srcEntityType)) {
            sourceFields.put(srcEntityType, new ArrayList<SourceFieldVariable>());
        }
        sourceFields.get(srcEntityType).add(srcFldVar);

        // Clears the cached key string so getJoinSourceEntityKeys rebuilds it on its next call.
        sourceEntityKeys = null;
    }

    /**
     * 添加一个源行分组Key构造器，从中提取源字段
     */
    public void addSourceRowsGroupKeyBuilders(SourceRowsGroupKeyBuilder groupKeyBuilder) {
        // The builder is added to the list before its variables are checked, so it stays
        // registered even when the exception below is thrown.
        sourceRowsGroupKeyBuilders.add(groupKeyBuilder);

        // 源行分组的字段
        for (IVariableMode var : groupKeyBuilder.getVars()) {
            // An unknown variable means the group key names a field the source entity lacks. The
            // error carries the rule's source entity number, or "" when the builder has no rule
            // context, plus the variable name.
            if (var instanceof UnknowVariable) {
                String srcEntityNumber =
                        groupKeyBuilder.getRuleContext() == null ? ""
                                : groupKeyBuilder.getRuleContext().getRule().getSourceEntityNumber();
                KDBizException e =
                        new KDBizException(BosErrorCode.fieldNotExist,
                                new Object[] {srcEntityNumber, var.getVar()});
                throw e;
            }

            // Every other variable is cast to SourceFieldVariable, so any other IVariableMode type
            // fails with ClassCastException.
            addSourceField((SourceFieldVariable) var);
        }
    }

    /**
     * 组合下源数据字段的数据包Key
     */
    public String getJoinSourceEntityKeys() {
        // Example: entry "entry" and sub-entry "sub" give "billhead|entry|sub|", and no entry
        // gives "billhead|". A sub-entry key is ignored when the entry key is blank.
        if (StringUtils.isBlank(sourceEntityKeys)) {
            StringBuilder sBuilder = new StringBuilder();

            sBuilder.append("billhead").append('|');

            if (StringUtils.isNotBlank(sourceEntryKey)) {
                sBuilder.append(sourceEntryKey).append('|');
                if (StringUtils.isNotBlank(sourceSubEntryKey)) {
                    sBuilder.append(sourceSubEntryKey).append('|');
                }
            }

            sourceEntityKeys = sBuilder.toString();
        }

        return sourceEntityKeys;
    }

    /**
     * 组合下目标字段的数据包Key
     */
    public String getJoinTargetEntityKeys() {
        // Built the same way as the source keys, for example "billhead|" plus "entry|" when only a
        // target entry is set.
        if (StringUtils.isBlank(targetEntityKeys)) {
            StringBuilder sBuilder = new StringBuilder();

            sBuilder.append("billhead").append('|');

            if (StringUtils.isNotBlank(targetEntryKey)) {
                sBuilder.append(targetEntryKey).append('|');
                if (StringUtils.isNotBlank(targetSubEntryKey)) {
                    sBuilder.append(targetSubEntryKey).append('|');
                }
            }

            targetEntityKeys = sBuilder.toString();
        }

        return targetEntityKeys;
    }

    /**
     * 验证字符串关系：任一为空，或一方以另一方开头
     */
    public boolean includeOther(String first, String second) {
        // Examples: ("entry", "entry.sub") is true, ("a", "b") is false, and a blank argument on
        // either side is true.
        return StringUtils.isBlank(first) || StringUtils.isBlank(second)
                || first.startsWith(second) || second.startsWith(first);
    }

    /**
     * 编译SrcSelectString
     */
    public void compileSelectString(SingleRuleContext ruleContext) {
        // 源行id变量读取类
        compileSourceRowIdReader(ruleContext);

        // Aliases are "f" plus a running index. The primary key and bill number keep their own
        // names but still advance the index. With a bill number and both entry levels, the aliases
        // run pk, billno, f2 entry id, f3 entry seq, f4 sub id, f5 sub seq, and source fields
        // start at f6. Without a bill number every alias shifts down by one.
        List<String> selectFldStrings = new ArrayList<String>(10);
        int fldIndex = 0;

        // The query reads only the bill table only when the rule's option policy holds exactly the
        // string "true".
        BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();

        // 构建查询参数
        queryParameter =
                new BotpQueryParameter(srcMainType.getName(), StringUtils.equals("true",
                        ruleContext.getRule().getOptionPolicy().getOnlyReadBillTable()));

        // ID
        String pkPropName = srcMainType.getPrimaryKey().getName();
        // The primary key maps to itself and is selected without an alias suffix.
        srcFldAlias.put(pkPropName, pkPropName);
        selectFldStrings.add(pkPropName);
        queryParameter.addSelectField(srcMainType.getPrimaryKey(), null, pkPropName);
        fldIndex++;

        // 单据编号
        if (StringUtils.isNotBlank(srcMainType.getBillNo())) {
            // Selected only when the type names a bill-number property.
            srcFldAlias.put(srcMainType.getBillNo(), srcMainType.getBillNo());
            selectFldStrings.add(srcMainType.getBillNo());
            queryParameter.addSelectField(srcMainType.getProperty(srcMainType.getBillNo()), null,
                    srcMainType.getBillNo());
            fldIndex++;
        }

        // 分录信息
        if (StringUtils.isNotBlank(sourceEntryKey)) {
            String entryPKPropName = getSourceEntryPKFullName();
            String alias = "f" + Integer.toString(fldIndex);

            srcFldAlias.put(entryPKPropName, alias);
            selectFldStrings.add(entryPKPropName + " " + alias);
            queryParameter.addSelectField(srcMainType.findProperty(entryPKPropName), null, alias);
            fldIndex++;

            String entrySeqPropName = getSourceEntrySeqFullName();
            // Seq is selected only when the entry defines it. compileSourceRowIdReader makes the
            // same check, so the readers and the select list agree.
            if (srcMainType.findProperty(entrySeqPropName) != null) {
                String seqAlias = "f" + Integer.toString(fldIndex);

                srcFldAlias.put(entrySeqPropName, seqAlias);
                selectFldStrings.add(entrySeqPropName + " " + seqAlias);
                queryParameter.addSelectField(srcMainType.findProperty(entrySeqPropName), null,
                        seqAlias);
                fldIndex++;
            }
        }

        // 子分录信息
        if (StringUtils.isNotBlank(sourceSubEntryKey)) {
            String subEntryPKPropName = getSourceSubEntryPKFullName();
            String alias = "f" + Integer.toString(fldIndex);

            // 全名和短名共用同一别名
            String subEntryIdProp = sourceSubEntryKey + ".id";
            // The full path "entry.sub.id" and the short path "sub.id" share one alias, so a
            // lookup by either name finds the column. The select uses the full path, while the
            // query parameter resolves the property by the short name.
            srcFldAlias.put(subEntryPKPropName, alias);
            srcFldAlias.put(subEntryIdProp, alias);
            selectFldStrings.add(subEntryPKPropName + " " + alias);
            queryParameter.addSelectField(srcMainType.findProperty(subEntryIdProp), null, alias);

            fldIndex++;

            String subEntrySeqPropName = sourceSubEntryKey + ".seq";
            String subEntrySeqProp = sourceSubEntryKey + ".seq";
            // The check uses the short path; when seq exists, the name switches to the full path
            // for the select, and both paths map to the same alias.
            if (srcMainType.findProperty(subEntrySeqPropName) != null) {
                subEntrySeqPropName = getSourceSubEntrySeqFullName();
                String seqAlias = "f" + Integer.toString(fldIndex);
                srcFldAlias.put(subEntrySeqPropName, seqAlias);
                srcFldAlias.put(sourceSubEntryKey + ".seq", seqAlias);
                selectFldStrings.add(subEntrySeqPropName + " " + seqAlias);
                queryParameter.addSelectField(srcMainType.findProperty(subEntrySeqProp), null,
                        seqAlias);
                fldIndex++;
            }
        }

        // 源字段
        Map<String, SourceFieldVariable> srcFields = getAllSourceFields();
        for (SourceFieldVariable srcField : srcFields.values()) {
            // 此类字段已经被添加
            String var = srcField.getVar();
            // A variable whose name matches an id or seq path already aliased above reuses that
            // alias instead of being selected twice.
            if (srcFldAlias.containsKey(var)) {
                continue;
            }

            // Example: with f6 next, a field "price" on the entry gives "entry.price f6",
            // depending on its full property name.
            String fldAlias = "f" + fldIndex;
            String selectFldString = srcField.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);

            srcFldAlias.put(var, fldAlias);
            // Reference sub-properties are joined with ".", so a base-data field can select, for
            // example, its number through the reference.
            queryParameter.addSelectField(srcField.getSourceField(),
                    StringUtils.join(srcField.getRefProps(), "."), fldAlias);
            fldIndex++;
        }

        // 基础资料版本别名
        ruleContext.getBasedataVersionManager().prepareBasedataPropForVersion(srcMainType, srcFields,
                srcFldAlias, selectFldStrings);

        // 合并到一起
        srcSelectString =
                StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
    }

    /**
     * Builds the id and seq readers that compileSelectString runs first. Readers for missing
     * levels return constants: null for ids and 0 for seqs. When a seq property is absent, its
     * reader returns 0 even though the entry exists.
     */
    private void compileSourceRowIdReader(SingleRuleContext ruleContext) {
        BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();

        // 源数据
        srcBillIdReader = new GetSourceFieldValue(ruleContext, "id");

        if (StringUtils.isBlank(sourceEntryKey)) {
            // 没有分录,直接取一个空值, 默认为0
            srcEntryIdReader = new GetConstValue(null);
            srcEntrySeqReader = new GetConstValue(0);
        } else {
            // Reads the "entry.id" column that compileSelectString selects under the alias
            // registered for that path.
            srcEntryIdReader = new GetSourceFieldValue(ruleContext, getSourceEntryPKFullName());

            String entrySeqPropName = getSourceEntrySeqFullName();
            if (srcMainType.findProperty(entrySeqPropName) == null) {
                srcEntrySeqReader = new GetConstValue(0);
            } else {
                srcEntrySeqReader =
                        new GetSourceFieldValue(ruleContext, getSourceEntrySeqFullName());
            }
        }

        if (StringUtils.isBlank(sourceSubEntryKey)) {
            // 没有子分录, 直接取一个空值,默认为0
            srcSubEntryIdReader = new GetConstValue(null);
            srcSubEntrySeqReader = new GetConstValue(0);
        } else {
            srcSubEntryIdReader =
                    new GetSourceFieldValue(ruleContext, getSourceSubEntryPKFullName());
            String subEntrySeqPropName = sourceSubEntryKey + ".seq";
            // Presence is checked by the short "sub.seq" path, but the value is read by the full
            // path, matching the alias that compileSelectString registers.
            if (srcMainType.findProperty(subEntrySeqPropName) == null) {
                srcSubEntrySeqReader = new GetConstValue(0);
            } else {
                srcSubEntrySeqReader =
                        new GetSourceFieldValue(ruleContext, getSourceSubEntrySeqFullName());
            }
        }
    }

}

package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BatchFuncRunParam;

/**
 * The context a formula of a convert rule runs in: the source row being converted (with the
 * properties of its loaded source fields, by full field name such as entryentity.qty), the rule,
 * the source and target bill types, the service arguments and options, the rule's local cache
 * and the results of the batch functions called for all rows at once.
 */
public class CRExpressionContext implements ExpressionContext {
    private final BillEntityType srcMainType;
    private final BillEntityType tgtMainType;
    private final ConvertRuleElement rule;
    private AbstractConvertServiceArgs convertServiceArgs;
    private OperateOption option;
    private CRExpressionLocalCache localCache;
    private DynamicObject activeRow;
    private Map<String, DynamicProperty> fldProperties = new HashMap<>();
    private Map<BatchFuncRunParam, Object> batchRunResult = new HashMap<>();

    public CRExpressionContext(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
    }

    /**
     * A variable is a loaded source field: its value is read from the active source row. Any
     * other name is unknown.
     */
    @Override
    public boolean tryGetValue(String key, OutValue<Object> value) {
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(key);
        if (prop == null || activeRow == null) {
            return false;
        }
        value.set(prop.getValue(activeRow));
        return true;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public AbstractConvertServiceArgs getConvertServiceArgs() {
        return convertServiceArgs;
    }

    public void setConvertServiceArgs(AbstractConvertServiceArgs convertServiceArgs) {
        this.convertServiceArgs = convertServiceArgs;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public CRExpressionLocalCache getLocalCache() {
        return localCache;
    }

    public void setLocalCache(CRExpressionLocalCache localCache) {
        this.localCache = localCache;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    public Map<BatchFuncRunParam, Object> getBatchRunResult() {
        return batchRunResult;
    }

    public void setBatchRunResult(Map<BatchFuncRunParam, Object> batchRunResult) {
        this.batchRunResult = batchRunResult;
    }
}

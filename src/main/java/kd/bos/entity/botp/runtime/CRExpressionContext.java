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
 * The context a formula of a convert rule runs in: the source row being converted, with the
 * properties of its loaded source fields by full field name such as entryentity.qty. The rule,
 * the bill types, the service arguments and options, the local cache and the batch results the
 * converter hands in are not read by any formula, so they are not kept.
 */
public class CRExpressionContext implements ExpressionContext {
    private DynamicObject activeRow;
    /**
     * Starts empty, so until setFldProperties is called every variable is unknown. A null map
     * behaves the same.
     */
    private Map<String, DynamicProperty> fldProperties = new HashMap<>();

    public CRExpressionContext(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {
    }

    /**
     * A variable is a loaded source field: its value is read from the active source row. Any
     * other name is unknown.
     */
    @Override
    public boolean tryGetValue(String key, OutValue<Object> value) {
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(key);
        // Without an active row nothing resolves, not even a known field. Returning false leaves
        // value untouched.
        if (prop == null || activeRow == null) {
            return false;
        }
        // A field whose value on the row is null still counts as known, and null is what is handed
        // back.
        value.set(prop.getValue(activeRow));
        return true;
    }

    public void setConvertServiceArgs(AbstractConvertServiceArgs convertServiceArgs) {
    }

    public void setOption(OperateOption option) {
    }

    public void setLocalCache(CRExpressionLocalCache localCache) {
    }

    /**
     * One row at a time: every lookup reads whichever row was set last.
     */
    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
        // The map is kept as given, not copied, so later changes to it are seen here.
        this.fldProperties = fldProperties;
    }

    public void setBatchRunResult(Map<BatchFuncRunParam, Object> batchRunResult) {
    }
}

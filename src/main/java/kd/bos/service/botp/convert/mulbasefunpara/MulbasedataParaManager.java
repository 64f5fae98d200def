package kd.bos.service.botp.convert.mulbasefunpara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.formula.excel.Expr;
import kd.bos.service.botp.convert.compiler.AbstractEntityMap;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

/**
 * 多选基础资料作为公式参数时的取值管理器。
 * <p>
 * A query of the source bill returns one row per selected value of a multi-select basedata field,
 * so a formula over one row would see one value only. The manager collects, per variable on such
 * a field and per source bill, every value the loaded rows hold (each once, in row order), and
 * hands the whole list to the formula of any row of that bill.
 */
public class MulbasedataParaManager {

    /**
     * 变量 -> 源单内码 -> 该单据上的各个值
     */
    private final Map<String, Map<Object, List<Object>>> collections = new HashMap<>();

    /**
     * Collects the values for the rule's run condition from the rows read for it.
     */
    public void collectMulbasedataNumberForRunRule(CRConditionCompiler runCondCompiler, List<IVariableMode> vars,
            Map<String, DynamicProperty> fldProperties, DynamicObjectCollection rows) {
        // The list is copied so that adding the run condition's variables leaves the caller's list
        // as it was.
        List<IVariableMode> allVars = new ArrayList<>(vars);
        if (runCondCompiler != null) {
            allVars.addAll(runCondCompiler.getVars());
        }
        collect(allVars, fldProperties, rows);
    }

    /**
     * Collects the values for the field mappings and the data filter from the loaded source
     * rows.
     */
    public void collectMulbasedataNumberForLoadSource(AbstractEntityMap entityMap,
            Map<String, DynamicProperty> fldProperties, DynamicObjectCollection rows) {
        collect(new ArrayList<>(entityMap.getAllSourceFields().values()), fldProperties, rows);
    }

    /**
     * This is synchronized with getCollection, so a formula never reads a variable while it is
     * being rebuilt.
     */
    private synchronized void collect(List<IVariableMode> vars, Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> rows) {
        // The bill id groups the values; with no "id" field loaded, nothing is collected.
        DynamicProperty idProp = fldProperties.get("id");
        for (IVariableMode var : vars) {
            if (!isMulBasedataVar(var)) {
                continue;
            }
            DynamicProperty prop = fldProperties.get(var.getVar());
            // The variable is skipped when its field was not part of this load.
            if (prop == null || idProp == null) {
                continue;
            }
            // A fresh map for each call replaces anything an earlier collect stored for this
            // variable.
            Map<Object, List<Object>> billValues = new HashMap<>();
            for (DynamicObject row : rows) {
                Object billId = idProp.getValue(row);
                Object value = prop.getValue(row);
                // A bill with only null values still gets an empty list.
                List<Object> values = billValues.computeIfAbsent(billId, key -> new ArrayList<>());
                // Repeats are dropped and the first-seen order is kept: bill 100 with rows holding
                // A, B, A gives [A, B].
                if (value != null && !values.contains(value)) {
                    values.add(value);
                }
            }
            // The later collect wins, so the run-rule values are replaced when the source load
            // collects the same variable.
            collections.put(var.getVar(), billValues);
        }
    }

    private static boolean isMulBasedataVar(IVariableMode var) {
        return var instanceof SourceFieldVariable
                && ((SourceFieldVariable) var).getSourceField() instanceof MulBasedataProp;
    }

    /**
     * Puts, for each variable on a multi-select basedata field, the list of the bill's values
     * into the formula's variables (in place of the one row's value).
     */
    public synchronized void getCollection(Map<String, Object> ctx, List<IVariableMode> vars, Object billId, Expr expr) {
        // When nothing was collected, the formula keeps its single-row values.
        if (collections.isEmpty()) {
            return;
        }
        for (IVariableMode var : vars) {
            Map<Object, List<Object>> billValues = collections.get(var.getVar());
            if (billValues == null) {
                continue;
            }
            List<Object> values = billValues.get(billId);
            // A bill with no collected rows gets an empty list, not its row value; the list is a
            // copy, so a formula cannot change the stored values.
            ctx.put(var.getVar(), values == null ? new ArrayList<>() : new ArrayList<>(values));
        }
    }
}

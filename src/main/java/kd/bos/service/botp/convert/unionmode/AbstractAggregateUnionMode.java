package kd.bos.service.botp.convert.unionmode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 汇总多个源数据行的合并方式的公共部分。
 * <p>
 * Source rows are read at the level of the deepest entity they were selected at, so a value of a
 * higher entity repeats on every row under it (a head field on each entry row). Each row is
 * therefore counted once per value of the primary key of the entity the value's fields lie on
 * (entryPKPropName, worked out by AbstractUnionMode): a head field counts once per bill, an entry
 * field once per entry row.
 */
abstract class AbstractAggregateUnionMode extends AbstractUnionMode {

    /**
     * The value of each source row counted, in row order; rows whose value is null are left out.
     */
    protected List<Object> getDistinctRowValues(Map<String, DynamicProperty> fldProperties,
            List<DynamicObject> sourceRows) {
        List<Object> values = new ArrayList<>(sourceRows.size());
        // Without a property map or a primary key name, no row is skipped and every row's value is
        // kept.
        DynamicProperty pkProp = fldProperties == null || entryPKPropName == null ? null
                : fldProperties.get(entryPKPropName);
        Set<Object> pkValues = new HashSet<>(sourceRows.size());
        for (DynamicObject sourceRow : sourceRows) {
            if (pkProp != null) {
                Object pkValue = pkProp.getValue(sourceRow);
                // Only a repeated non-null key skips a row; a row with a null key is always kept.
                // With keys 1, 1, 2, rows one and three are read.
                if (pkValue != null && !pkValues.add(pkValue)) {
                    continue;
                }
            }
            Object value = this.valueMode.getValue(fldProperties, sourceRow);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Every row is pre-called, so that batch functions of a formula receive the parameters of all
     * rows; true when any row queued work.
     */
    @Override
    public boolean batchPreCall(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        boolean preCall = false;
        for (DynamicObject sourceRow : sourceRows) {
            // The loop never stops early, so every row is still pre-called after the first true.
            if (this.valueMode.batchPreCall(fldProperties, sourceRow)) {
                preCall = true;
            }
        }
        return preCall;
    }

    /**
     * A number as BigDecimal; numeric text is parsed; anything else (including blank text) is
     * null.
     */
    protected static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString makes a Double 0.1 exactly 0.1, not the binary expansion that
            // new BigDecimal(double) would give.
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Exponent text also parses: "1e3" gives 1E+3.
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

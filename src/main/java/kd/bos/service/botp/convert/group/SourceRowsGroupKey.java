package kd.bos.service.botp.convert.group;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The group-by values of one source row at one level (bill, entry or sub-entry). Keys are equal
 * when their values are equal one by one; decimals compare by value (1.50 equals 1.5), whole
 * numbers compare by value whatever their type, and a referenced object compares by its key.
 */
public class SourceRowsGroupKey {

    private final Object[] values;

    private final Object[] compareValues;

    public SourceRowsGroupKey(Object[] values) {
        // A null value array is an empty key, and all empty keys are equal.
        this.values = values == null ? new Object[0] : values;
        this.compareValues = new Object[this.values.length];
        for (int i = 0; i < this.values.length; i++) {
            compareValues[i] = normalize(this.values[i]);
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            // A referenced object with primary key 5L equals a plain 5L value.
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            BigDecimal decimal = ((BigDecimal) value).stripTrailingZeros();
            // All zeros, whatever their scale, map to one BigDecimal.ZERO, so 0.00 equals 0.
            return decimal.signum() == 0 ? BigDecimal.ZERO : decimal;
        }
        // Whole-number types become decimals, so Integer 5, Long 5 and BigDecimal 5.0 are equal. A
        // Double 5.0 or the text "5" stays as is and matches none of them.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return normalize(BigDecimal.valueOf(((Number) value).longValue()));
        }
        return value;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceRowsGroupKey)) {
            return false;
        }
        // deepEquals lets array-valued entries compare by content.
        return Arrays.deepEquals(compareValues, ((SourceRowsGroupKey) obj).compareValues);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(compareValues);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}

// Stand-in for the host platform's interface: a field that knows its empty value, for the
// must-input check and for callers that test a key or reference for emptiness.
package kd.bos.entity.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public interface IValidatorHanlder {
    /** The comparator shared by the stand-in fields: null, blank text, zero and keyless entities are empty. */
    IValueComparator EMPTY_VALUE = value -> {
        if (value == null) {
            return true;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null || isEmptyKey(pk);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null || text.trim().isEmpty();
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        return false;
    };

    private static boolean isEmptyKey(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() == 0 : pk.toString().trim().isEmpty() || "0".equals(pk.toString());
    }

    default IValueComparator getValueComparator() {
        return EMPTY_VALUE;
    }
}

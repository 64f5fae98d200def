package kd.bos.service.botp.track.getvaluemode;

import java.math.BigDecimal;

/**
 * Turns a value computed by a write-back formula into the value type of the source field it is
 * written to. The default conversion handles numbers, text and booleans and keeps any other value
 * as it is.
 */
public interface FieldValueTypeConvert {

    /**
     * @param value the computed value
     * @param fldValType the value type of the field (its property type)
     * @return the value to store in the field; null stays null
     */
    default Object convert(Object value, Class<?> fldValType) {
        // A value already of the field's type passes through. Primitive classes never match
        // isInstance, so they reach the conversions below.
        if (value == null || fldValType == null || fldValType.isInstance(value)) {
            return value;
        }
        if (fldValType == String.class) {
            // toPlainString avoids exponent form, e.g. 1E+3 becomes "1000".
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        String text = value.toString().trim();
        if (fldValType == BigDecimal.class) {
            // Blank text converts to zero. Other non-numeric text throws NumberFormatException.
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (fldValType == Long.class || fldValType == long.class) {
            // Fractions are truncated, e.g. the number 2.9 or the text "2.9" both give 2.
            return value instanceof Number ? Long.valueOf(((Number) value).longValue())
                    : Long.valueOf(text.isEmpty() ? 0L : new BigDecimal(text).longValue());
        }
        if (fldValType == Integer.class || fldValType == int.class) {
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                    : Integer.valueOf(text.isEmpty() ? 0 : new BigDecimal(text).intValue());
        }
        if (fldValType == Boolean.class || fldValType == boolean.class) {
            // Any nonzero number is true. Text is true only for "true", ignoring case.
            return value instanceof Number ? Boolean.valueOf(((Number) value).intValue() != 0)
                    : Boolean.valueOf(text);
        }
        return value;
    }
}

package kd.bos.service.botp.track.wblogicunit;

import java.math.BigDecimal;

import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.getvaluemode.FieldValueTypeConvert;
import kd.bos.service.botp.track.helper.WRuleItemCompiler;

/**
 * Writes a computed value into the source commit field of a source row, in the way of a write-back
 * type: added to the field, subtracted from it, or written over it.
 */
public interface IWriteBack {

    /**
     * The writer of the type; null counts as Add.
     */
    static IWriteBack create(WriteBackType writeBackType) {
        // Null counts as Add, like the Add case and any type not listed below.
        if (writeBackType == null) {
            return new AddWriteBack();
        }
        // Each call builds a new writer, so the value type and converter set on one writer do not
        // reach another.
        switch (writeBackType) {
            case Subtract:
                return new SubtractWriteBack();
            case Cover:
                return new CoverWriteBack();
            case Add:
            default:
                return new AddWriteBack();
        }
    }

    /**
     * The value type of the source commit field (its property type).
     */
    void setFieldValueType(Class<?> fldValType);

    /**
     * Turns the written value into the field's value type.
     */
    void setFieldValueTypeConvert(FieldValueTypeConvert valueTypeConvert);

    /**
     * Writes to the field of the key on the row the model points at (or on the parent row holding
     * the field): val rounded to scale for Add and Subtract, cVal for Cover.
     */
    void doWriteBack(RowDataModel rowDataModel, String srcFieldKey, BigDecimal val, Object cVal, int scale);

    /**
     * Writes the value of the source row (its val, the change to make, or its cVal) to the item's
     * source commit field on the source row the model points at.
     */
    void doWriteBack(WriteBackContext writebackContext, WRuleItemCompiler itemCompiler, RowDataModel rowDataModel,
            WSRow wsRow, int scale);
}

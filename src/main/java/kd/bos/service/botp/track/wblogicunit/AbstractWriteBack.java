package kd.bos.service.botp.track.wblogicunit;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.getvaluemode.FieldValueTypeConvert;
import kd.bos.service.botp.track.helper.WRuleItemCompiler;

/**
 * What the writers share: finding the row that holds the field (the active source row or one of
 * its parents), reading the stored value and storing the new one in the field's value type.
 */
public abstract class AbstractWriteBack implements IWriteBack {

    protected Class<?> fldValType;

    /**
     * No method is overridden, so the inherited conversion applies until a non-null converter is
     * set. A null converter is ignored.
     */
    protected FieldValueTypeConvert valueTypeConvert = new FieldValueTypeConvert() {
    };

    @Override
    public void setFieldValueType(Class<?> fldValType) {
        this.fldValType = fldValType;
    }

    @Override
    public void setFieldValueTypeConvert(FieldValueTypeConvert valueTypeConvert) {
        if (valueTypeConvert != null) {
            this.valueTypeConvert = valueTypeConvert;
        }
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, String srcFieldKey, BigDecimal val, Object cVal, int scale) {
        IDataEntityProperty fieldProp = RowDataModel.findProperty(rowDataModel.getMainEntityType(), srcFieldKey);
        if (fieldProp == null) {
            // A key the source main entity type does not have stops the write-back with a business
            // exception.
            throw new KDBizException(String.format(ResManager.loadKDString("反写失败：源单上找不到反写字段[%s]",
                    "AbstractWriteBack_0", "bos-mservice-botp", new Object[0]), srcFieldKey));
        }
        write(rowDataModel, fieldProp, val, cVal, scale);
    }

    @Override
    public void doWriteBack(WriteBackContext writebackContext, WRuleItemCompiler itemCompiler, RowDataModel rowDataModel,
            WSRow wsRow, int scale) {
        // The field comes from the compiled item, so no missing-field check runs on this path.
        write(rowDataModel, itemCompiler.getSourceField(), wsRow.getVal(), wsRow.getCVal(), scale);
    }

    private void write(RowDataModel rowDataModel, IDataEntityProperty fieldProp, BigDecimal val, Object cVal, int scale) {
        DynamicObject row = findOwnerRow((DynamicObject) rowDataModel.getActiveRow(), fieldProp);
        // When no row up the parent chain belongs to the field's entity, nothing is written and no
        // error is raised.
        if (row == null) {
            return;
        }
        Object oldValue = fieldProp.getValue(row);
        Object newValue = calcNewValue(oldValue, val, cVal, scale);
        // A type set through setFieldValueType overrides the property's own type.
        Class<?> valueType = fldValType == null ? fieldProp.getPropertyType() : fldValType;
        fieldProp.setValue(row, valueTypeConvert.convert(newValue, valueType));
    }

    /**
     * The value the field gets, from the value it holds.
     */
    protected abstract Object calcNewValue(Object oldValue, BigDecimal val, Object cVal, int scale);

    /**
     * A stored value as a number: null and blank count as zero.
     */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps a double's short decimal text, so 0.1 stays 0.1 instead
            // of its long binary expansion.
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        // Non-numeric text throws NumberFormatException.
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * The value rounded half up to the scale (a negative scale is not applied).
     */
    protected static BigDecimal round(BigDecimal value, int scale) {
        BigDecimal decimal = value == null ? BigDecimal.ZERO : value;
        // For example, 2.345 at scale 2 gives 2.35, and at scale -1 it stays 2.345.
        return scale < 0 ? decimal : decimal.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * The row, or the parent row, whose entity holds the field; null when there is none.
     */
    public static DynamicObject findOwnerRow(DynamicObject row, IDataEntityProperty fieldProp) {
        String ownerName = fieldProp.getParent() == null ? null : fieldProp.getParent().getName();
        DynamicObject current = row;
        // A field without a parent entity returns the row itself. Otherwise the climb stops at the
        // first matching entity name, or at null once a parent is not a DynamicObject.
        while (current != null && ownerName != null && !ownerName.equals(current.getDataEntityType().getName())) {
            current = current.getParent() instanceof DynamicObject ? (DynamicObject) current.getParent() : null;
        }
        return current;
    }
}

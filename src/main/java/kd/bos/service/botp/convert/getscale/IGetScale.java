package kd.bos.service.botp.convert.getscale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;

/**
 * 取数值字段在某一行上的精度
 */
public interface IGetScale {

    /**
     * The number of decimals the field keeps on the row.
     */
    int getScale(DynamicObject activeRow);

    /**
     * A price, amount or quantity field with a control field (currency or unit) takes the
     * precision of the control field's data on the row (priceprecision, amtprecision or
     * precision); when the row has none, and for every other field, the field's own scale.
     */
    static IGetScale create(BillEntityType mainType, DecimalProp prop) {
        int defScale = prop.getScale();
        String ctrlPropName = prop.getControlPropName();
        String precisionKey = null;
        if (prop instanceof PriceProp) {
            precisionKey = "priceprecision";
        } else if (prop instanceof AmountProp) {
            precisionKey = "amtprecision";
        } else if (prop instanceof QtyProp) {
            precisionKey = "precision";
        }
        // With no control field, a plain decimal field, or a property with no parent entity, the
        // scale is fixed and the row is never read.
        if (StringUtils.isBlank(ctrlPropName) || precisionKey == null || prop.getParent() == null) {
            return activeRow -> defScale;
        }
        final String precisionProp = precisionKey;
        final String entityKey = prop.getParent().getName();
        return activeRow -> {
            // A row model is built on every call to read the control field in the context of the
            // field's entity.
            RowDataModel rowDataModel = new RowDataModel(entityKey, mainType);
            rowDataModel.setRowContext(activeRow);
            Object ctrlValue = rowDataModel.getValue(ctrlPropName);
            if (ctrlValue instanceof DynamicObject) {
                DynamicObject ctrlObj = (DynamicObject) ctrlValue;
                // The precision property is found by name on the control object's type; if it is
                // missing or not a number, the field's own scale applies. Example: a currency
                // whose amtprecision is 2 gives scale 2.
                IDataEntityProperty precision = ctrlObj.getDataEntityType().getProperties().get(precisionProp);
                Object value = precision == null ? null : precision.getValue(ctrlObj);
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
            }
            return defScale;
        };
    }
}

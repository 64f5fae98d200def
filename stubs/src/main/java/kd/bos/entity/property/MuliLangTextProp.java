// Stand-in for the host platform's class: a multi-language text field; its value is a
// LocaleString (an OrmLocaleValue when loaded). Its value is never null: a row without one gets an
// empty OrmLocaleValue when read; a text set on it is the value of the default language.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(ILocaleString.class);
        setDefaultValue(null);
    }

    @Override
    public Object getValue(Object dataEntity) {
        Object value = super.getValue(dataEntity);
        if (value == null) {
            value = new OrmLocaleValue();
            setValueFast(dataEntity, value);
        }
        return value;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (value instanceof String) {
            value = new OrmLocaleValue((String) value);
        } else if (value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue text = new OrmLocaleValue();
            text.putAll((LocaleString) value);
            value = text;
        }
        super.setValue(dataEntity, value);
    }
}

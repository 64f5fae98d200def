// Stand-in for the host platform's class: a multi-language text field; its value is a
// LocaleString (an OrmLocaleValue when loaded).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(ILocaleString.class);
        setDefaultValue(null);
    }
}

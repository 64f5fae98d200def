// Stand-in for the host platform's class: the place of a field in the layout of a form, with the
// field it shows.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private Field<?> field;
    private boolean sectionMagnifier;
    private LocaleString labelWidth;
    private String customeStyles;

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setSectionMagnifier(boolean sectionMagnifier) {
        this.sectionMagnifier = sectionMagnifier;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }
}

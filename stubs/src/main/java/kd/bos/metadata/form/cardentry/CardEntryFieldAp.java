// Stand-in for the host platform's class: the design metadata of a field shown on a card entry's
// row, with its field.
package kd.bos.metadata.form.cardentry;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.ControlAp;

/**
 * In this stub createControl builds ControlAp's id, key and name map, then adds height, width, the
 * two flags and, when one is set, the radio field's own map under "field".
 */
public class CardEntryFieldAp extends ControlAp {
    private LocaleString height;
    private LocaleString width;
    private boolean fireUpdEvt;
    private boolean autoWrap;
    private RadioField field;

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public void setField(RadioField field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("height", height == null ? null : height.getLocaleValue());
        control.put("width", width == null ? null : width.getLocaleValue());
        control.put("fireupdevt", fireUpdEvt);
        control.put("autowrap", autoWrap);
        if (field != null) {
            control.put("field", field.createField());
        }
        return control;
    }
}

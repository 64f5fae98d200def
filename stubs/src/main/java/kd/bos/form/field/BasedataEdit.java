// Stand-in for the host platform's class: the editor of a basedata field. A user's click opens
// its F7 list: the listeners add their filters (BeforeF7SelectEvent), and the list of the field's
// basedata type is shown with them; the user's pick then becomes the field's value.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    @Override
    public void click() {
        super.click();
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this);
        new ArrayList<>(beforeF7SelectListeners).forEach(listener -> listener.beforeF7Select(e));
        BasedataProp prop = (BasedataProp) getView().getModel().getDataEntityType().findProperty(getKey());
        ListShowParameter f7 = new ListShowParameter();
        f7.setBillFormId(prop.getBaseEntityId());
        f7.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        getView().showForm(f7);
    }
}

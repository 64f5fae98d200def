// Stand-in for the host platform's class: the base of a list's plugins: a form plugin with the
// list's events, which do nothing unless a plugin overrides them; it hears the item clicks of the
// list's toolbar (toolbarap).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}

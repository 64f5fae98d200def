// Stand-in for the host platform's class: a control of a form's page, by key. It keeps what is
// set on it (shown, enabled) and the listeners of its clicks; click() is a user's click. A user's
// action on a control is a request of its page (FormView.runRequest): the page's plugins listen anew.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private boolean visible = true;
    private boolean enable = true;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user's click: the listeners are called. */
    public void click() {
        request(() -> {
            EventObject e = new EventObject(this);
            new ArrayList<>(clickListeners).forEach(listener -> listener.click(e));
        });
    }

    /** Runs a user's action on the control as a request of its page. */
    protected void request(Runnable action) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).runRequest(action);
        } else {
            action.run();
        }
    }

    /** Drops the listeners: a new request's plugins add theirs. */
    public void clearListeners() {
        clickListeners.clear();
    }
}

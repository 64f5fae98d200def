// Stand-in for the host platform's interface: a plugin of a form: the view it runs in, and the
// form events the view fires in the platform's order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    /** The page made the control of a custom key; the plugin may put another in its place. */
    void onGetControl(OnGetControlArgs e);

    void closedCallBack(ClosedCallBackEvent e);

    void beforeClosed(BeforeClosedEvent e);

    void pageRelease(EventObject e);

    /** A client callback the page asked for has come (IFormView.addClientCallBack). */
    void clientCallBack(ClientCallBackEvent e);

    /** A client control of the page raised a custom event. */
    void customEvent(CustomEventArgs e);
}

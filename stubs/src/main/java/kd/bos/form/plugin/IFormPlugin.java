// Stand-in for the host platform's interface: a plugin of a form: the view it runs in, and the
// form events the view fires in the platform's order (those a plugin seldom needs do nothing
// unless it overrides them).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    /** The layout is loaded: a plugin may add the layout of controls it builds itself. */
    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    /** The page's data model is about to be built: a plugin may hand a changed entity type. */
    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    /** The page made the control of a custom key; the plugin may put another in its place. */
    default void onGetControl(OnGetControlArgs e) {
    }

    /** A confirm box the plugin showed was answered. */
    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    void closedCallBack(ClosedCallBackEvent e);

    void beforeClosed(BeforeClosedEvent e);

    void pageRelease(EventObject e);

    /** A client callback the page asked for has come (IFormView.addClientCallBack). */
    void clientCallBack(ClientCallBackEvent e);

    /** A client control of the page raised a custom event. */
    void customEvent(CustomEventArgs e);
}

// Stand-in for the host platform's interface: the view of an open form page: its show parameter,
// data model, page cache and controls, the forms it shows and the messages it shows.
package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    /** The page's services: its IPageCache, IClientViewProxy and FormViewPluginProxy. */
    <T> T getService(Class<T> type);

    /** The control with the key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    /** Makes controls built by a plugin the page's controls, by their keys. */
    void createControlIndex(List<? extends Control> controls);


    /** Enables or disables the entry fields with the keys in one row. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    /** The page that showed this one, or null. */
    IFormView getParentView();

    /** The open page with the id, or null. */
    IFormView getView(String pageId);

    /** The open page with the id, without running its plugins' events, or null. */
    IFormView getViewNoPlugin(String pageId);

    /** The root of the form's layout, holding its controls. */
    Control getRootControl();

    /** Makes the controls of the keys custom: the plugins' onGetControl may replace them. */
    void addCustomControls(String[] keys);

    /** Shows a form: opens it as a page of its own, a child of this one. */
    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    /** Asks the user; the answer goes to the listener's plugin (confirmCallBack). */
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);


    /** Asks the user with the buttons of the options (see the 4-argument form). */
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    /** A success notification shown for the given milliseconds. */
    void showSuccessNotification(String message, Integer milliseconds);

    /** Has the client open the url (a download: the browser fetches the file). */
    void openUrl(String url);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operationName);

    void showErrMessage(String message, String detail);

    /** Shows a loading mask with the text over the page. */
    void showLoading(LocaleString text);

    void hideLoading();

    /** Asks the client to call the page's plugins back (clientCallBack) with the name after the delay. */
    void addClientCallBack(String name, int milliseconds);

    /** Shows or hides the controls (and fields) with the keys. */
    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Sends what this request changed on the other page to the client. */
    void sendFormAction(IFormView view);

    /** Runs the operation of the page's entity with the key, as its toolbar button would. */
    OperationResult invokeOperation(String operationKey, OperateOption option);

    /** Shows the model's current data. */
    void updateView();

    /** Shows the current data of the control with the key (an entry grid: its rows). */
    void updateView(String key);

    /** Keeps the show parameter as it is now, for the page's later requests. */
    void cacheFormShowParameter();

    /** What the page gives back to its parent's close callback when it is closed. */
    void returnDataToParent(Object returnData);

    void close();
}

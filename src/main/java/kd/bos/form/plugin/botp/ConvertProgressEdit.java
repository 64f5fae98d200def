package kd.bos.form.plugin.botp;

import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The progress form of a big push (botp_convertprogress). Only its opening is called, from the
 * push dialog's path that nothing reaches (ConvertOpFormEdit.doPushAndSave): it shows the form
 * for the push task, and its close calls back with the task id.
 */
public class ConvertProgressEdit extends AbstractFormPlugin {
    public static final String FormId_ConvertProgress = "botp_convertprogress";
    public static final String CustParam_TaskId = "taskid";

    /**
     * The caller supplies the close callback, so the result of the progress form goes back to the
     * caller's own handler.
     */
    public static void showConvertProgressForm(IFormView view, PushArgs args, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_ConvertProgress);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The task id of the push travels as the "taskid" custom parameter, which the progress
        // form needs to follow that task.
        showParameter.getCustomParams().put(CustParam_TaskId, args.getTaskId());
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}

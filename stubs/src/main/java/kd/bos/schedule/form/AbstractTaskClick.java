// Stand-in for the host platform's class: handles the user's click on a task of the background
// task panel (the class a JobFormInfo names); it knows the task and the pages of the job.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private IFormView view;
    private JobFormInfo jobFormInfo;
    private String taskId;

    void setContext(IFormView view, JobFormInfo jobFormInfo, String taskId) {
        this.view = view;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /** The page the job was started from, or null when it is closed. */
    public IFormView getParentView() {
        return view.getView(jobFormInfo.getParentPageId());
    }

    /** The client's main page. */
    public IFormView getMainView() {
        return view.getView(jobFormInfo.getRootPageId());
    }
}

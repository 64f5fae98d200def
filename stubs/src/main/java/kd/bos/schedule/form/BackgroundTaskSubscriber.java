// Stand-in for the host platform's class: follows a background task for the client, with the
// request context of the user who started it, and tells the task panel its state once it ends.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private static final long POLL_MILLIS = 200;

    private final RequestContext requestContext;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.requestContext = requestContext;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
        while (!info.isTaskEnd()) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            info = ScheduleServiceHelper.queryTask(taskId);
        }
        TaskClientProxy.updateTask(info);
    }
}

// Stand-in for the host platform's class: the client's background task panel: the tasks added to
// it (by task id), their state as last heard (BackgroundTaskSubscriber), and the user's actions on
// a task: click (the job's click class handles it) and close of its form (the job's close
// callback gets {"taskinfo": the task's state as JSON}).
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TaskClientProxy {
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, JobFormInfo> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static boolean isExistTask(String taskId) {
        return JOBS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        VIEWS.put(taskInfo.getId(), view);
        JOBS.put(taskInfo.getId(), jobFormInfo);
        TASKS.put(taskInfo.getId(), taskInfo);
    }

    /** The tasks the panel shows. */
    public static java.util.Set<String> getTaskIds() {
        return new java.util.TreeSet<>(JOBS.keySet());
    }

    /** The task's state as the panel shows it. */
    public static TaskInfo getTask(String taskId) {
        return TASKS.get(taskId);
    }

    static void updateTask(TaskInfo taskInfo) {
        TASKS.computeIfPresent(taskInfo.getId(), (id, old) -> taskInfo);
    }

    /** The user clicks the task in the panel. */
    public static void click(String taskId) {
        AbstractTaskClick handler = TypesContainer.createInstance(JOBS.get(taskId).getClickClassName());
        handler.setContext(VIEWS.get(taskId), JOBS.get(taskId), taskId);
        handler.click(new ClickEventArgs(handler));
    }

    /** The user closes the task's form. */
    public static void close(String taskId) {
        JobFormInfo job = JOBS.remove(taskId);
        IFormView view = VIEWS.remove(taskId);
        TASKS.remove(taskId);
        CloseCallBack callBack = job.getCloseCallBack();
        ICloseCallBack target = TypesContainer.createInstance(callBack.getClassName());
        String taskInfo = SerializationUtils.toJsonString(ScheduleServiceHelper.queryTask(taskId));
        target.closedCallBack(new ClosedCallBackEvent(view.getView(job.getParentPageId()), callBack.getActionId(),
                Collections.singletonMap("taskinfo", taskInfo)));
    }
}

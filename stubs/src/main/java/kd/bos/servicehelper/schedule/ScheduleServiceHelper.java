// Stand-in for the host platform's scheduler service: a job is run by the scheduler
// (ExecutorService.runTask, on the calling thread); a task's state is read from its TaskDao record:
// it has ended when its progress is 100.
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.TaskDao;

public class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    /** Runs the job; returns its task id. */
    public static String dispatch(JobInfo jobInfo) {
        return ExecutorService.getInstance().runTask(jobInfo.getTaskClassname(), jobInfo.getParams());
    }

    public static TaskInfo queryTask(String taskId) {
        TaskDao tasks = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setProgress(tasks.getProgress(taskId));
        info.setTaskEnd(info.getProgress() >= 100);
        info.setData(SerializationUtils.toJsonString(tasks.getCustomData(taskId)));
        return info;
    }
}

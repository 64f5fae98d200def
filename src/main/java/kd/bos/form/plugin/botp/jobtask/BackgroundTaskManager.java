/*
 * Runs a push as a background realtime job whose task class is PushBigDataTask, then registers the
 * task in the client task list and starts a thread that monitors it. The full PushArgs are
 * serialized into ConvertOpProgressCache under the push task id, while the job parameters carry
 * only that id. The job form routes clicks to JobFormTaskClickManager and close events to
 * JobFormTaskCloseManager, and both of these show the push result.
 */
package kd.bos.form.plugin.botp.jobtask;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.PushBigDataTask;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

public class BackgroundTaskManager {
   /**
    * View that launched the push; its page ids become the job form's parent and root pages, and it
    * owns the client task entry.
    */
   private IFormView formView;

   private BackgroundTaskManager(IFormView formView) {
      this.formView = formView;
   }

   public static BackgroundTaskManager newInstance(IFormView formView) {
      return new BackgroundTaskManager(formView);
   }

   /**
    * The job info is built first, and building it stores the arguments in the cache before the job
    * is dispatched.
    */
   public void dispatchBackgroundTask(PushArgs pushArgs) {
      JobFormInfo jobFormInfo = this.buildJobFormInfo(pushArgs);
      String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
      this.toBackGround(taskId, jobFormInfo);
   }

   private void toBackGround(String taskId, JobFormInfo jobFormInfo) {
      TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
      // A task id that is already registered is left alone, so a repeated call adds no second
      // entry and no second monitor thread.
      if (!TaskClientProxy.isExistTask(taskId)) {
         TaskClientProxy.addTask(this.formView, jobFormInfo, taskInfo);
         BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
         ThreadPools.executeOnce("task-botp-push-background-monitor", subscriber);
      }
   }

   private JobFormInfo buildJobFormInfo(PushArgs pushArgs) {
      JobInfo jobInfo = new JobInfo();
      jobInfo.setName(ResManager.loadKDString("下推", "BackgroundTaskManager_0", "bos-botp-formplugin", new Object[0]));
      jobInfo.setJobType(JobType.REALTIME);
      jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
      jobInfo.setRunByLang(Lang.get());
      jobInfo.setAppId("bos");
      jobInfo.setTaskClassname(PushBigDataTask.class.getName());
      Map<String, Object> params = new HashMap<>();
      // With the simple class name, the parameter key is PushArgs_taskId.
      params.put(PushArgs.class.getSimpleName() + "_taskId", pushArgs.getTaskId());
      jobInfo.setParams(params);
      ConvertOpProgressCache.setParam(pushArgs.getTaskId(), PushArgs.class.getSimpleName(), SerializationUtils.toJsonString(pushArgs));
      JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
      jobFormInfo.setParentPageId(this.formView.getFormShowParameter().getParentPageId());
      jobFormInfo.setRootPageId(this.formView.getFormShowParameter().getRootPageId());
      jobFormInfo.setClickClassName(JobFormTaskClickManager.class.getName());
      CloseCallBack closeCallBack = new CloseCallBack(JobFormTaskCloseManager.class.getName(), "background_actionid");
      jobFormInfo.setCloseCallBack(closeCallBack);
      return jobFormInfo;
   }
}

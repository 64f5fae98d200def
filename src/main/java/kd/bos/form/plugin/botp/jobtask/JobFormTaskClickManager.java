/*
 * Handles a click on the background push task: once the task has ended, it reads the push
 * arguments and the conversion result from the task's JSON data and shows the outcome. Results go
 * to the parent view when there is one, otherwise to the main view. An error recorded in
 * ConvertOpProgressCache is shown first; otherwise a failed result shows the report, and a
 * successful one opens either the single target bill or the multi-bill list.
 */
package kd.bos.form.plugin.botp.jobtask;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.krpc.common.json.JSON;
import kd.bos.krpc.common.json.ParseException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class JobFormTaskClickManager extends AbstractTaskClick {
   private static final Log log = LogFactory.getLog(JobFormTaskClickManager.class);

   @Override
   public void click(ClickEventArgs e) {
      super.click(e);
      TaskInfo taskInfo = this.queryTask();
      if (taskInfo == null) {
         return;
      }

      // A click on a task that is still running does nothing beyond the base handling.
      if (!taskInfo.isTaskEnd()) {
         return;
      }

      this.complete(taskInfo);
      IFormView view = this.getParentView();
      // When the result was shown in a different page, the main view sends that view's form
      // actions so they reach the client.
      if (view != null && !StringUtils.equals(this.getMainView().getPageId(), view.getPageId())) {
         this.getMainView().sendFormAction(view);
      }
   }

   private void complete(TaskInfo taskInfo) {
      IFormView view = this.getParentView();
      if (view == null) {
         view = this.getMainView();
      }

      Optional<PushArgs> argsOptional = this.loadPushArgs(taskInfo);
      if (!argsOptional.isPresent()) {
         return;
      }

      PushArgs pushArgs = argsOptional.get();
      // The cached error is checked before the result is loaded, so a failed push reports its
      // message even when no result was stored.
      if (ConvertOpProgressCache.isError(pushArgs.getTaskId())) {
         String errMessage = ConvertOpProgressCache.getErrorMessage(pushArgs.getTaskId());
         view.showErrMessage(errMessage, "");
         return;
      }

      Optional<ConvertOperationResult> operateResultOptional = this.loadConvertOoperationResult(taskInfo);
      if (!operateResultOptional.isPresent()) {
         view.showErrorNotification("convertOperationResult is not found");
         return;
      }

      ConvertOperationResult operateResult = operateResultOptional.get();
      if (!operateResult.isSuccess()) {
         Push.showReport(view, pushArgs, operateResult);
         return;
      }

      // Cached pages and saved target bill ids both count as created bills: one cached page and no
      // ids gives 1 and opens that bill, while 0 or 2 or more opens the list.
      int billCount = operateResult.getCachePageIds().size() + operateResult.getTargetBillIds().size();
      if (billCount == 1) {
         Push.showTargetBill(view, pushArgs, operateResult, pushArgs.isShowReport());
      } else {
         Push.showMultiTargetBills(view, pushArgs, operateResult, pushArgs.isShowReport());
      }
   }

   /**
    * Reads the pushArgs entry of the task data; a blank data string, or a parse failure that gets
    * logged, gives an empty Optional.
    */
   private Optional<PushArgs> loadPushArgs(TaskInfo taskInfo) {
      if (!taskInfo.isTaskEnd()) {
         return Optional.empty();
      }

      String dataStr = taskInfo.getData();
      if (StringUtils.isBlank(dataStr)) {
         return Optional.empty();
      }

      Map<String, Object> data = SerializationUtils.fromJsonString(dataStr, Map.class);
      Object pushArgsStr = data.get("pushArgs");
      PushArgs args = null;

      try {
         args = JSON.parse(pushArgsStr.toString(), PushArgs.class);
      } catch (ParseException e) {
         log.error(e);
      }

      return Optional.ofNullable(args);
   }

   private Optional<ConvertOperationResult> loadConvertOoperationResult(TaskInfo taskInfo) {
      if (!taskInfo.isTaskEnd()) {
         return Optional.empty();
      }

      String dataStr = taskInfo.getData();
      if (StringUtils.isBlank(dataStr)) {
         return Optional.empty();
      }

      Map<String, Object> data = SerializationUtils.fromJsonString(dataStr, Map.class);
      Object convertOperationResultStr = data.get("ConvertOperationResult");
      // A missing "ConvertOperationResult" key gives an empty Optional.
      if (convertOperationResultStr == null) {
         return Optional.empty();
      }
      ConvertOperationResult result = SerializationUtils.fromJsonString(convertOperationResultStr.toString(), ConvertOperationResult.class);
      return Optional.ofNullable(result);
   }
}

/*
 * Close callback for the background push job form; it repeats the click handler's result display
 * on the view of the closing event. The return data must be a map whose taskinfo entry holds a
 * serialized TaskInfo of an ended task, and any missing piece ends the callback without a message.
 */
package kd.bos.form.plugin.botp.jobtask;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.krpc.common.json.JSON;
import kd.bos.krpc.common.json.ParseException;
import kd.bos.schedule.api.TaskInfo;

public class JobFormTaskCloseManager implements ICloseCallBack {
   public void closedCallBack(ClosedCallBackEvent e) {
      if (e.getView() == null) {
         return;
      }

      if (e.getReturnData() == null) {
         return;
      }

      Map<String, String> returnData = (Map)e.getReturnData();
      if (!returnData.containsKey("taskinfo")) {
         return;
      }

      String taskInfoStr = returnData.get("taskinfo");
      if (StringUtils.isBlank(taskInfoStr)) {
         return;
      }

      TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
      // A task that is still running when the form closes shows nothing.
      if (!taskInfo.isTaskEnd()) {
         return;
      }

      String dataStr = taskInfo.getData();
      if (StringUtils.isBlank(dataStr)) {
         return;
      }

      Map<String, Object> data = SerializationUtils.fromJsonString(dataStr, Map.class);

      try {
         Object pushArgsStr = data.get("pushArgs");
         PushArgs pushArgs = JSON.parse(pushArgsStr.toString(), PushArgs.class);
         // The checks run in the same order as in the click handler: cached error, then missing
         // result, then the report for a failed result, then one bill versus several.
         if (ConvertOpProgressCache.isError(pushArgs.getTaskId())) {
            String errMessage = ConvertOpProgressCache.getErrorMessage(pushArgs.getTaskId());
            e.getView().showErrMessage(errMessage, "");
            return;
         }

         Object convertOperationResultStr = data.get("ConvertOperationResult");
         if (convertOperationResultStr == null) {
            e.getView().showErrorNotification("convertOperationResult is not found");
            return;
         }

         ConvertOperationResult operateResult = SerializationUtils.fromJsonString(convertOperationResultStr.toString(), ConvertOperationResult.class);
         if (!operateResult.isSuccess()) {
            Push.showReport(e.getView(), pushArgs, operateResult);
            return;
         }

         // One cached page or saved bill id opens that bill; any other count, including 0, opens
         // the multi-bill list.
         int billCount = operateResult.getCachePageIds().size() + operateResult.getTargetBillIds().size();
         if (billCount == 1) {
            Push.showTargetBill(e.getView(), pushArgs, operateResult, pushArgs.isShowReport());
         } else {
            Push.showMultiTargetBills(e.getView(), pushArgs, operateResult, pushArgs.isShowReport());
         }
      } catch (ParseException ex) {
         ex.printStackTrace();
      }
   }
}

/*
 * Updates the progress record of a scheduled task through the executor service's task DAO.
 * setProgress reports an intermediate percentage, and one overload adds a localized description
 * built from counts. setFinished sets the progress to 100 and stores the push-argument string as
 * the task's custom data. The newer overload also stores the conversion result serialized as JSON.
 */
package kd.bos.util.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.schedule.executor.ExecutorService;

public class JobFormProgressUtil {
    /**
     * 已弃用  请使用带ConvertOperationResult参数的setFinished方法
     *
     * @param taskId
     * @param pushArgsStr
     */
    @Deprecated
    public static void setFinished(String taskId, String pushArgsStr) {
        // The push arguments are stored under the key "pushArgs". The non-deprecated overload uses
        // the same key.
        Map<String, Object> data = new HashMap<>();
        data.put("pushArgs", pushArgsStr);
        //进度100%
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 100, "", null);
        //保存结果
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, data);
    }

    /**
     * @param taskId 任务id 
     * @param pushArgsStr 下推参数
     * @param result 下推结果
     */
    public static void setFinished(String taskId, String pushArgsStr, ConvertOperationResult result) {
        Map<String, Object> data = new HashMap<>();
        data.put("pushArgs", pushArgsStr);
        // With a null result only the push arguments are stored, which matches what the deprecated
        // overload does.
        if (result != null) {
            data.put("ConvertOperationResult", SerializationUtils.toJsonString(result));
        }
        //进度100%
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 100, "", null);
        //保存结果
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, data);
    }

    /**
     * 更新任务进度   
     *
     * @param process 进度0-100
     */
    public static void setProgress(String taskId, int process) {
        // Only the percentage is passed here. The overload below also sets a description.
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, process);
    }

    /**
     * 更新任务进度，描述  
     *
     * @param process 进度0-100
     * @param currentCount 当前数量
     * @param selectRowNum 总数量
     */
    public static void setProgress(String taskId, int process, long currentCount, long selectRowNum) {
        // The counts fill the placeholders in order. For example, currentCount 5 and selectRowNum
        // 20 give a text saying that 5 bills have been saved out of a total of 20.
        String desc = String.format(ResManager.loadKDString("已保存 %1$s 张单据, 总条数 %2$s", "JobFormProgressUtil_1", "bos-botp-business", new Object[0]), currentCount, selectRowNum);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, process, desc, null);
    }
}

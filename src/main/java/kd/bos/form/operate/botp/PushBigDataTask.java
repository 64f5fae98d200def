package kd.bos.form.operate.botp;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.botp.JobFormProgressUtil;

/**
 * The background job of a big push: pushes and saves the target bills in batches, with the push
 * arguments the push dialog left in the progress cache (BackgroundTaskManager).
 * <p>
 * The job parameter "PushArgs_taskId" names the push task; its arguments are read (and cleared)
 * from the progress cache under "PushArgs". Progress goes to this scheduled task. At the end the
 * task data holds the push arguments ("pushArgs") and the result ("ConvertOperationResult"), which
 * the task panel shows; a push that could not run records its error in the progress cache of the
 * push task instead, which the panel shows first.
 */
public class PushBigDataTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PushBigDataTask.class);

    private static final String BOS_BOTP_BUSINESS = "bos-botp-business";

    /**
     * 下推参数在进度缓存中的键
     */
    private static final String PARAM_PUSHARGS = PushArgs.class.getSimpleName();

    /**
     * 任务参数：下推任务ID
     */
    private static final String PARAM_PUSHARGS_TASKID = PARAM_PUSHARGS + "_taskId";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Null parameters and a missing or blank id are handled alike. The job still marks its
        // task finished, with empty push arguments and no result.
        Object taskIdValue = params == null ? null : params.get(PARAM_PUSHARGS_TASKID);
        String pushTaskId = taskIdValue == null ? null : taskIdValue.toString();
        if (StringUtils.isBlank(pushTaskId)) {
            log.error("PushBigDataTask: no push task id in the job parameters.");
            JobFormProgressUtil.setFinished(getTaskId(), SerializationUtils.toJsonString(new PushArgs()), null);
            return;
        }

        // Reading clears the stored arguments. A second run for the same push task finds none and
        // takes the branch below.
        String argsJson = ConvertOpProgressCache.getParamAndClear(pushTaskId, PARAM_PUSHARGS);
        if (StringUtils.isBlank(argsJson)) {
            // The arguments expired or were taken by an earlier run: the panel shows this error.
            ConvertOpProgressCache.setError(pushTaskId, true, ResManager.loadKDString(
                    "下推参数已失效，请重新下推。", "PushBigDataTask_0", BOS_BOTP_BUSINESS));
            PushArgs emptyArgs = new PushArgs();
            // The push task id is kept in the task data so the panel can find the error recorded
            // under it.
            emptyArgs.setTaskId(pushTaskId);
            JobFormProgressUtil.setFinished(getTaskId(), SerializationUtils.toJsonString(emptyArgs), null);
            return;
        }

        PushArgs pushArgs = PushArgsFactory.deserialize(argsJson);
        // The id from the job parameter replaces whatever task id the stored arguments held.
        pushArgs.setTaskId(pushTaskId);
        // Progress of the batches goes to this scheduled task.
        if (StringUtils.isNotBlank(getTaskId())) {
            pushArgs.setJobTaskId(getTaskId());
        }
        // With no scheduled task id, this keeps the job task id from the stored arguments, and
        // progress and the end state go to that task.
        String jobTaskId = pushArgs.getJobTaskId();
        // This is serialized before the push, so the task data holds the arguments as they were at
        // this point.
        String pushArgsJson = SerializationUtils.toJsonString(pushArgs);
        try {
            ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
            JobFormProgressUtil.setFinished(jobTaskId, pushArgsJson, result);
        } catch (RuntimeException e) {
            log.error(e);
            // A blank exception message falls back to the exception class name, so the recorded
            // error text is never empty.
            String message = StringUtils.isBlank(e.getMessage()) ? e.getClass().getName() : e.getMessage();
            ConvertOpProgressCache.setError(pushTaskId, true, String.format(ResManager.loadKDString(
                    "后台下推失败：%s", "PushBigDataTask_1", BOS_BOTP_BUSINESS), message));
            // A null result marks the failure in the task data. The message itself is in the
            // progress cache.
            JobFormProgressUtil.setFinished(jobTaskId, pushArgsJson, null);
        }
    }
}

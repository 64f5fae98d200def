package kd.bos.form.operate.botp;

import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * A big push run on a pool thread (the push dialog's progress form path): pushes and saves the
 * target bills in batches, and leaves the result, or the error, in the progress cache of the push
 * task, where the dialog reads it when its progress form closes.
 */
public class PushBigDataExecuter implements Runnable {
    private static final Log log = LogFactory.getLog(PushBigDataExecuter.class);

    private final PushArgs args;

    public PushBigDataExecuter(PushArgs args) {
        this.args = args;
    }

    @Override
    public void run() {
        try {
            // The result is stored under the push task id. The error branch below uses the same
            // key, so the dialog reads either one from the same place.
            ConvertOpProgressCache.setOperateResult(args.getTaskId(), ConvertServiceHelper.pushAndSave(args));
        } catch (RuntimeException e) {
            log.error(e);
            // The error is set before the finished flag, so a reader that sees the task finished
            // also finds the error.
            ConvertOpProgressCache.setError(args.getTaskId(), true, e.getMessage());
            ConvertOpProgressCache.setFinished(args.getTaskId(), true);
        }
    }
}

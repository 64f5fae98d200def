/*
 * Runs all batches of bills in turn on the calling thread, bills given as objects before bills
 * given as keys, and shares its state with the workbench only through the page cache. Progress
 * stays below 100 until the merged result has been written, so a poll that reads 100 finds the
 * result key already set. A run that throws still ends with progress 100 and no merged result, and
 * the exception goes on to the caller.
 */
package kd.bos.form.plugin.botp.batchop;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.SignCallbackEvent;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An operation (submit, audit) of the push result workbench on many bills, run batch by batch on a
 * pool thread: first the batches of bills, then the batches of saved bills' keys. It returns the
 * merged result and reports to the workbench through its page cache, which the workbench polls
 * (ConvertResultFormEdit.processCallBack): "progress" (percent of the bills done, 100 at the end),
 * "current&lt;opKey&gt;Count" (bills done) and, at the end, "&lt;opKey&gt;allresult" (the merged
 * result).
 */
public class BatchCallOperation implements Callable<OperationResult> {
    private static final String CACHEKEY_PROGRESS = "progress";

    private final IFormView view;
    private final String opKey;
    /**
     * Bills handed over as loaded data objects; each inner list is one operation call.
     */
    private final List<List<DynamicObject>> objBatches;
    /**
     * Bills handed over by primary key, run after every object batch.
     */
    private final List<List<Long>> idBatches;
    private final BillEntityType mainType;
    /**
     * The denominator of the progress percent; when it is zero, every batch reports 99.
     */
    private final int totalCount;
    /**
     * When true, every batch's option carries the signature of signEvent, which must then be
     * non-null.
     */
    private final boolean signCallback;
    private final SignCallbackEvent signEvent;

    public BatchCallOperation(IFormView view, String opKey, List<List<DynamicObject>> objBatches, List<List<Long>> idBatches,
            BillEntityType mainType, int totalCount, boolean signCallback, SignCallbackEvent signEvent) {
        this.view = view;
        this.opKey = opKey;
        this.objBatches = objBatches;
        this.idBatches = idBatches;
        this.mainType = mainType;
        this.totalCount = totalCount;
        this.signCallback = signCallback;
        this.signEvent = signEvent;
    }

    @Override
    public OperationResult call() {
        IPageCache cache = view.getPageCache();
        // Reset before the first batch, so a poll never reads the progress of an earlier run.
        cache.put(CACHEKEY_PROGRESS, "0");
        OperationResult mergeResult = null;
        int doneCount = 0;
        try {
            for (List<DynamicObject> objs : objBatches) {
                // The first batch's result becomes the one that later results are merged into.
                mergeResult = merge(mergeResult, OperationServiceHelper.executeOperate(opKey, mainType.getName(),
                        objs.toArray(new DynamicObject[0]), buildOption()));
                // The count builds up across both loops; with batches of 50 and 30 bills, the
                // cache reads 50, then 80.
                doneCount = updateProgress(cache, doneCount + objs.size());
            }
            for (List<Long> ids : idBatches) {
                mergeResult = merge(mergeResult, OperationServiceHelper.executeOperate(opKey, mainType.getName(),
                        ids.toArray(), buildOption()));
                doneCount = updateProgress(cache, doneCount + ids.size());
            }
            if (mergeResult != null) {
                // Written only when at least one batch ran; with both lists empty, the method
                // returns null and only progress 100 is set.
                cache.put(opKey + "allresult", SerializationUtils.toJsonString(mergeResult));
            }
        } finally {
            // In finally, so a failing batch still marks the run as ended for the polling
            // workbench.
            cache.put(CACHEKEY_PROGRESS, String.valueOf(100));
            cache.saveChanges();
        }
        return mergeResult;
    }

    private static OperationResult merge(OperationResult mergeResult, OperationResult result) {
        if (mergeResult == null) {
            return result;
        }
        // This mutates the first batch's result, which is also the object that call returns.
        mergeResult.mergeOperateResult(result);
        return mergeResult;
    }

    /** Held below 100 until the merged result is in the cache. */
    private int updateProgress(IPageCache cache, int doneCount) {
        cache.put("current" + opKey + "Count", String.valueOf(doneCount));
        // For example, 80 of 100 bills gives 80.0, and 100 of 100 gives 99; the value is stored as
        // a double's text.
        double progress = totalCount == 0 ? 99 : Math.min(99, (double) doneCount * 100 / totalCount);
        cache.put(CACHEKEY_PROGRESS, String.valueOf(progress));
        cache.saveChanges();
        return doneCount;
    }

    /**
     * A new option is built for each batch; the signature values are added only when signCallback
     * is set.
     */
    private OperateOption buildOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("botptag_of_datasource", String.valueOf(true));
        option.setVariableValue("currbizappid", view.getFormShowParameter().getAppId());
        if (signCallback) {
            ClientMethodResult ret = signEvent.getResult();
            option.setVariableValue("signCallbackFlag", "true");
            option.setVariableValue("signFirstSave", "false");
            option.setVariableValue("signResult", SerializationUtils.toJsonString(ret.getResult()));
            option.setVariableValue("clearResult", signEvent.getClearText());
        }
        return option;
    }
}

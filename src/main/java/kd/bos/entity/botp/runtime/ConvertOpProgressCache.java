/*
 * Keeps the state of a conversion task in a distributed cache, so that one request can write it
 * and a later request can poll it by task id. Status entries such as finish, complete, error,
 * progress, tip, convert arguments and result share one cache type per task, so clearCache drops
 * them all at once. Parameters sit under a separate per-task type with a two-hour expiry and are
 * meant to be read once through getParamAndClear. Status readers turn a blank entry into a
 * default: false for flags, 0 for progress and null for the result.
 */
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class ConvertOpProgressCache {

    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    private static final String CACHE_TYPE = "ConvertExecuter";

    private static final String CACHEKEY_COMPLETE = "complete";

    private static final String CACHEKEY_FINISH = "finish";

    private static final String CACHEKEY_CANCEL = "cancel";

    private static final String CACHEKEY_ERROR = "error";

    private static final String CACHEKEY_ERRORMESSAGE = "errormessage";

    public static final String CACHEKEY_PROGRESS = "progress";

    public static final String CACHEKEY_TIP = "tip";

    public static final String CACHEKEY_CONVERTARGS = "convertargs";

    public static final String CACHEKEY_RESULT = "result";

    public static final String CACHEKEY_PUSHARGS = "pushargs";
    // 缓存类型：状态为 类型_任务ID，参数为 类型_param_任务ID

    private static String buildCacheType(String taskId) {
        return CACHE_TYPE + "_" + taskId;
    }

    private static String buildParamsCacheType(String taskId) {
        return CACHE_TYPE + "_param_" + taskId;
    }

    public static void setParam(String taskId, String paramKey, String paramVal) {
        // Only parameter entries get an expiry (2 hours); the status puts in this class pass none,
        // so status stays until clearCache removes it.
        cache.put(buildParamsCacheType(taskId), paramKey, paramVal, 2, TimeUnit.HOURS);
    }

    /**
     * One-shot read: the key is removed after the read whether or not it held a value, so a second
     * call for the same key finds nothing.
     */
    public static String getParamAndClear(String taskId, String paramKey) {
        String result = getParam(taskId, paramKey);
        clearParamCache(taskId, paramKey);
        return result;
    }

    private static String getParam(String taskId, String paramKey) {
        return cache.get(buildParamsCacheType(taskId), paramKey);
    }

    /**
     * A blank entry counts as not finished; otherwise Boolean.parseBoolean applies, so only "true"
     * in any letter case gives true and any other text gives false.
     */
    public static boolean isFinished(String taskId) {
        String finish = cache.get(buildCacheType(taskId), CACHEKEY_FINISH);
        if (StringUtils.isBlank(finish)) {
            return false;
        }
        return Boolean.parseBoolean(finish);
    }

    /**
     * Stored as the text "true" or "false", which isFinished parses back.
     */
    public static void setFinished(String taskId, boolean finisih) {
        cache.put(buildCacheType(taskId), CACHEKEY_FINISH, String.valueOf(finisih));
    }

    public static boolean isCompleted(String taskId) {
        String finish = cache.get(buildCacheType(taskId), CACHEKEY_COMPLETE);
        if (StringUtils.isBlank(finish)) {
            return false;
        }
        return Boolean.parseBoolean(finish);
    }

    public static void setCompleted(String taskId, boolean complete) {
        cache.put(buildCacheType(taskId), CACHEKEY_COMPLETE, String.valueOf(complete));
    }

    /**
     * Same blank-means-false rule as isFinished, read from the error key that setError writes.
     */
    public static boolean isError(String taskId) {
        String error = cache.get(buildCacheType(taskId), CACHEKEY_ERROR);
        if (StringUtils.isBlank(error)) {
            return false;
        }
        return Boolean.parseBoolean(error);
    }

    /**
     * Flag and message go into a single put under the task's status type; String.valueOf turns a
     * null message into the text "null", so getErrorMessage then returns "null" rather than null.
     */
    public static void setError(String taskId, boolean error, String errMssage) {
        Map<String, String> values = new HashMap<>();
        values.put(CACHEKEY_ERROR, String.valueOf(error));
        values.put(CACHEKEY_ERRORMESSAGE, String.valueOf(errMssage));
        cache.put(buildCacheType(taskId), values);
    }

    public static String getErrorMessage(String taskId) {
        return cache.get(buildCacheType(taskId), CACHEKEY_ERRORMESSAGE);
    }

    /**
     * A blank entry gives 0; any other text goes to Integer.parseInt, which throws
     * NumberFormatException if it is not a whole number (setProgress always writes one, e.g. 45
     * becomes "45").
     */
    public static int getProgress(String taskId) {
        String value = cache.get(buildCacheType(taskId), CACHEKEY_PROGRESS);
        if (StringUtils.isBlank(value)) {
            return 0;
        }
        return Integer.parseInt(value);
    }

    /**
     * Progress and tip are written together in one put, so the tip read through getProgressTip
     * belongs to the latest progress value.
     */
    public static void setProgress(String taskId, int process, String tip) {
        Map<String, String> values = new HashMap<>();
        values.put(CACHEKEY_PROGRESS, String.valueOf(process));
        values.put(CACHEKEY_TIP, tip);
        cache.put(buildCacheType(taskId), values);
    }

    public static String getProgressTip(String taskId) {
        return cache.get(buildCacheType(taskId), CACHEKEY_TIP);
    }

    public static String getConvertArgs(String taskId) {
        return cache.get(buildCacheType(taskId), CACHEKEY_CONVERTARGS);
    }

    public static void setConvertArgs(String taskId, String argJson) {
        cache.put(buildCacheType(taskId), CACHEKEY_CONVERTARGS, argJson);
    }

    /**
     * A blank entry gives null; otherwise the JSON written by setOperateResult is read back into a
     * ConvertOperationResult.
     */
    @Deprecated
    public static ConvertOperationResult getCacheOperateResult(String taskId) {
        String str = cache.get(buildCacheType(taskId), CACHEKEY_RESULT);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, ConvertOperationResult.class);
    }

    /**
     * Also writes finish as "true" in the same put, so isFinished reports true as soon as a result
     * is stored.
     */
    @Deprecated
    public static void setOperateResult(String taskId, ConvertOperationResult result) {
        String str = SerializationUtils.toJsonString(result);
        Map<String,String> cacheValues = new HashMap<>();
        cacheValues.put(CACHEKEY_RESULT,str);
        cacheValues.put(CACHEKEY_FINISH, String.valueOf(true));
        cache.put(buildCacheType(taskId), cacheValues);
    }

    /**
     * Removes only the status type; parameters under the "_param_" type stay until they are read,
     * removed by clearParamCache or expire.
     */
    public static void clearCache(String taskId) {
        cache.removeType(buildCacheType(taskId));
    }

    public static void clearParamCache(String taskId, String paramKey) {
        cache.remove(buildParamsCacheType(taskId), paramKey);
    }
}

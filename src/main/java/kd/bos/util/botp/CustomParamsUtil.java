/*
 * Reads three boolean custom parameters through the parameter reader's cache, and each one has a
 * built-in default. The static map decides both which keys may be asked for and what their
 * defaults are. getWriteBackParam checks the key against that map first and then loads every known
 * key at once through getWriteBackParams.
 */
package kd.bos.util.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/**
 * function：自定义参数工具类
 */
public class CustomParamsUtil {
    private static final Log log = LogFactory.getLog(CustomParamsUtil.class);

    public static final String KEY_ISOPEN = "BOS_BOTP_LINK_LOG";

    /** 【下推】忽略已停用的单据类型 */
    public static final String KEY_IGNORENOUSESB="BOS_BOTP_IGNORE_NOUSE_SB";

    public static final String KEY_BUILD_LINKUPNODES_ENTRY ="BOS_BOTP_LINKUPNODES_ENTRY";

    private static ParameterReaderServiceImpl parameterReaderService = new ParameterReaderServiceImpl();

    private static Map<String, String> properties = new HashMap<>(8);
    static {
        // 添加配置键及其默认值
        properties.put(KEY_ISOPEN, String.valueOf(Boolean.TRUE));
        properties.put(KEY_IGNORENOUSESB, String.valueOf(Boolean.FALSE));
        properties.put(KEY_BUILD_LINKUPNODES_ENTRY, String.valueOf(Boolean.FALSE));
    }

    /**
     * function：根据配置key，获取配置值
     * @return 是否标识
     */
    public static Boolean getWriteBackParam(String key) {
        // An unknown key returns FALSE without calling the parameter service.
        if (!properties.containsKey(key)) {
            return Boolean.FALSE;
        }

        Map<String, Boolean> params = getWriteBackParams();
        // If loading failed, the map is empty, so this returns null rather than the default.
        return params.get(key);
    }

    /**
     * function：加载多项参数，并无异常抛出
     * @return 正常获取，则返回相应的值
     */
    public static Map<String, Boolean> getWriteBackParams() {
        Map<String, Boolean> paramsMaps = new HashMap<>(8);
        try {
            CustomParam params = new CustomParam();
            params.setSearchKeySet(properties.keySet());
            Map<String, String> customParams = parameterReaderService.loadCustomParameterFromCache(params);
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                // A cached value overrides the default. Boolean.valueOf gives true only for
                // "true", ignoring case, so any other text becomes false.
                paramsMaps.put(entry.getKey(), Boolean.valueOf(customParams.getOrDefault(entry.getKey(), entry.getValue())));
            }
        } catch (Exception e) {
            // The error is logged and swallowed, and the method returns whatever entries were
            // added before the failure.
            log.error(e);
        }

        return paramsMaps;
    }
}

package kd.bos.entity.botp.mc;

import java.util.HashMap;
import java.util.Map;

/**
 * The module's settings from the management center. The management center hands its settings to
 * the server as system properties, so a value is read from the system property of the same key;
 * a key that is not set there takes the module's default below.
 */
public class BotpMCParam {

    /**
     * Only these four keys have defaults; any other unset key reads as null, false or 0.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        // 下推时保存快照参数（PushArgsFactory 选用 SnapshotPushArgs）
        DEFAULTS.put("botp_snapshot", "false");
        // 转换结果界面保存全部：超过此数量的单据分批异步保存，也是每批的最小行数
        DEFAULTS.put("botp_min_batch_save_all_size", "100");
        // 大批量下推：每一批处理的源单行数上限
        DEFAULTS.put("botp_convert_rowcountonebatch", "10000");
        // 下推、选单界面记住用户上次选择的单据和规则（LastBillRuleService）
        DEFAULTS.put("botp_lastbillrule", "true");
    }

    private BotpMCParam() {
    }

    /**
     * The raw text of a setting, or null when it is neither set nor has a default.
     */
    private static String getValue(String key) {
        String value = System.getProperty(key);
        // A blank property counts as unset, so "  " takes the default.
        if (value == null || value.trim().isEmpty()) {
            value = DEFAULTS.get(key);
        }
        // Trimmed, so " true " reads as true.
        return value == null ? null : value.trim();
    }

    /**
     * True only for the text "true" (any case); an unset key without default is false.
     */
    public static boolean getBolValue(String key) {
        return Boolean.parseBoolean(getValue(key));
    }

    /**
     * A set text that is not a whole number falls back to the default; an unset key without
     * default reads as 0.
     */
    public static int getIntValue(String key) {
        // E.g. botp_min_batch_save_all_size set to "abc" reads 100, while an unknown key set to
        // "x" reads 0.
        Integer value = parseInt(getValue(key));
        if (value == null) {
            value = parseInt(DEFAULTS.get(key));
        }
        return value == null ? 0 : value;
    }

    private static Integer parseInt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A value beyond int range, e.g. "99999999999", fails here and falls back to the
            // default.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

package kd.bos.metadata.botp.common;

/**
 * The developer (ISV) the current environment designs for, as the management center sets it: its
 * setting "isv" (the management center hands its settings to the server as system properties).
 * Rules a developer designs belong to that developer; the platform vendor's own id is "platform".
 */
public class RuleIsvHelper {
    public static final String VENDOR_ISV = "platform";
    private static final String SETTING_ISV = "isv";

    private RuleIsvHelper() {
    }

    /** The current developer's id, or null when none is set. */
    public static String getUserIsv() {
        // Read on every call, so a property changed at run time takes effect at once.
        String isv = System.getProperty(SETTING_ISV);
        // Surrounding spaces are trimmed, so " platform " counts as the vendor.
        return isv == null || isv.trim().isEmpty() ? null : isv.trim();
    }

    /** Whether the current developer is the platform vendor. */
    public static boolean isKindeeIsv() {
        return VENDOR_ISV.equals(getUserIsv());
    }
}

// Stand-in for the host platform's class: localized texts. The given default text is returned,
// formatted with the arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    /**
     * This stub ignores resourceId and project and gives back the default text; the platform looks
     * the text up by them.
     */
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}

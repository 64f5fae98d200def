// Stand-in for the host platform's class: reads query parameters of a url.
package kd.bos.form.control;

public class UrlUtil {
    private UrlUtil() {
    }

    /** The raw value of the named query parameter, or null. */
    public static String getParam(String url, String name) {
        int query = url == null ? -1 : url.indexOf('?');
        if (query < 0) {
            return null;
        }
        for (String pair : url.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}

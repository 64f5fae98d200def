// Stand-in for the host platform's class: a text with one value per language code.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** A text with the value in the language with the code. */
    public LocaleString(String lcid, String value) {
        put(lcid, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    public String getLocaleValue() {
        String value = get(DEFAULT_LANG);
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    /** The value in the default language. */
    public String getDefaultItem() {
        return get(DEFAULT_LANG);
    }

    public String getLocaleValue_zh_CN() {
        return get(DEFAULT_LANG);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(DEFAULT_LANG, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}

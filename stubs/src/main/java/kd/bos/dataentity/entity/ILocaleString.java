// Stand-in for the host platform's interface: a text with one value per language code.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    /** Sets the value of a language (its code, e.g. zh_CN). */
    void setItem(String localeId, String value);
}

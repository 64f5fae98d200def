// Stand-in for the host platform's enum: the languages; the current one is the request's (zh_CN
// unless set).
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    /**
     * Only zh_CN is defined in this stub; the platform's Lang also has other languages, such as
     * en_US.
     */
    zh_CN(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public Locale getLocale() {
        return locale;
    }
}

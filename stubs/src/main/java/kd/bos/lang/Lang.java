// Stand-in for the host platform's enum: the languages; the current one is the default, zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}

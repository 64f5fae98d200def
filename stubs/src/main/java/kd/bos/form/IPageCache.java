// Stand-in for the host platform's interface: the cache of one open form page, strings by key,
// kept while the page is open.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}

// Stand-in for the host platform's interface: the cache of one open form page, strings by key,
// kept while the page is open.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Every entry, by key. */
    Map<String, String> getAll();

    /** Writes the changes made on a background thread to the page's cache. */
    void saveChanges();
}

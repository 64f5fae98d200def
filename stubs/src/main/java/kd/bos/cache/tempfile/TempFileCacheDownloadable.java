// Stand-in for the host platform's interface: a temp-file cache whose files can be read back by
// the configKey and id of their download url.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    /** The file with the id, or null when there is none (or it expired). */
    Content get(String configKey, String id);

    interface Content {
        InputStream getInputStream();
    }
}

// Stand-in for the host platform's class: the temp-file cache, in memory. A file saved in it gets
// a download url of the stand-in file server (-Dkd.fileserver) naming the cache's configKey and
// the file's id, and is kept for the given number of seconds.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class TempFileCache implements TempFileCacheDownloadable {
    private static final String CONFIG_KEY = "tempfile";
    private static final String FILE_SERVER = System.getProperty("kd.fileserver", "http://localhost:8100/fileserver");
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> expires = new ConcurrentHashMap<>();

    /** Keeps the file for timeout seconds; its download url. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        try {
            files.put(id, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        expires.put(id, System.currentTimeMillis() + timeout * 1000L);
        return FILE_SERVER + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id + "&name=" + java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public Content get(String configKey, String id) {
        byte[] bytes = CONFIG_KEY.equals(configKey) ? files.get(id) : null;
        if (bytes == null || expires.get(id) < System.currentTimeMillis()) {
            return null;
        }
        return () -> new ByteArrayInputStream(bytes);
    }
}

// Stand-in for the host platform's class: a trace span that logs its name, tags and duration at
// debug level when it closes.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(TraceSpan.class);
    private final String type;
    private final String name;
    private final long start = System.nanoTime();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s %s %dus %s", type, name, (System.nanoTime() - start) / 1000, tags));
        }
    }
}

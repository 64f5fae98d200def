// Stand-in for the host platform's class: a trace span that logs its tags and duration at debug
// level when it closes.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(EntityTraceSpan.class);
    private final String type;
    private final String name;
    private final boolean realtime;
    private final long start = System.nanoTime();
    private final Map<String, String> tags = new LinkedHashMap<>();

    EntityTraceSpan(String type, String name, boolean realtime) {
        this.type = type;
        this.name = name;
        this.realtime = realtime;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public void close() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s %s %dus %s", type, name, (System.nanoTime() - start) / 1000, tags));
        }
    }
}

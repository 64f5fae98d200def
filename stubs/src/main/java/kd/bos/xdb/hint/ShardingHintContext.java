// Stand-in for the host platform's class: a hint that tells the sharding layer which shards a
// query touches; set() makes it the current thread's hint until close().
package kd.bos.xdb.hint;

import java.util.Arrays;
import java.util.List;

public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();
    private final String table;
    private final List<Object> values;

    public ShardingHintContext(String table, Object[] values) {
        this.table = table;
        this.values = Arrays.asList(values);
    }

    /** A hint on the table by conditions on its sharding fields, made the current thread's hint. */
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        ShardingHintContext ctx = new ShardingHintContext(table, conditions);
        ctx.set();
        return ctx;
    }

    public void set() {
        CURRENT.set(this);
    }

    @Override
    public void close() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }
}

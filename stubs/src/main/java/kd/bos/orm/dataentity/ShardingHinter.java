// Stand-in for the host platform's class: sharding hints for queries. The stand-in database
// shards no table.
package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.xdb.hint.ShardingHintContext;

public class ShardingHinter {
    private ShardingHinter() {
    }

    public static boolean isSharding(String table) {
        return false;
    }

    public static ShardingHintContext tryHint(IDataEntityType type, Object[] values) {
        return new ShardingHintContext(type.getAlias(), values);
    }
}

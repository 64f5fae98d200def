// Stand-in for the host platform's class: the availability policy of a distributed cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean transferToLocal;
    private final boolean syncToAll;

    public DistributeCacheHAPolicy(boolean transferToLocal, boolean syncToAll) {
        this.transferToLocal = transferToLocal;
        this.syncToAll = syncToAll;
    }
}

// Stand-in for the host platform's class: the availability policy of a distributed cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean transferToLocal, boolean syncToAll) {
    }
}

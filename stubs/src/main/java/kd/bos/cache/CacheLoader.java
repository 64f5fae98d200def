// Stand-in for the host platform's interface: loads a value that a cache does not hold yet.
package kd.bos.cache;

public interface CacheLoader<T> {
    T load();
}

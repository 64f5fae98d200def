// Stand-in for the host platform's class: the data mutexes the platform releases by itself when
// the user's session ends; kept in memory by data object, entity and operation.
package kd.bos.mutex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AutoReleaseLock {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private AutoReleaseLock() {
    }

    public static AutoReleaseLock create() {
        return new AutoReleaseLock();
    }

    public void register(String dataObjId, String entityKey, String operationKey) {
        LOCKS.add(entityKey + "|" + operationKey + "|" + dataObjId);
    }

    public void unRegister(String dataObjId, String entityKey, String operationKey) {
        LOCKS.remove(entityKey + "|" + operationKey + "|" + dataObjId);
    }
}

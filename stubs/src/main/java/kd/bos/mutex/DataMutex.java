// Stand-in for the host platform's class: data mutexes (network control). A lock is held on a
// data object of an entity within a control group by an operation; while it is held, every other
// require of the same object in the group fails (strict or not, by any user), until the operation
// that holds it releases it. Locks live in this process's memory.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    /** The operation (and user) that hold each lock, by group, entity and data object. */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return groupId + "|" + entityKey + "|" + dataObjId;
    }

    private static String holder(String operationKey) {
        return operationKey + "|" + RequestContext.get().getUserId();
    }

    /** Takes the lock; false when the object is already locked in the group. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        return LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), holder(operationKey)) == null;
    }

    /** Gives the lock back; false when the object is not locked by that operation. */
    public boolean release(String dataObjId, String groupId, String entityKey, String operationKey) {
        String key = key(dataObjId, groupId, entityKey);
        String current = LOCKS.get(key);
        return current != null && current.startsWith(operationKey + "|") && LOCKS.remove(key, current);
    }

    /** Requires each lock (keys dataObjId, groupId, entityKey, operationKey, isStrict); result by dataObjId. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> request : requests) {
            String dataObjId = String.valueOf(request.get("dataObjId"));
            Object strict = request.get("isStrict");
            result.put(dataObjId, require(dataObjId, (String) request.get("groupId"), (String) request.get("entityKey"),
                    (String) request.get("operationKey"), strict != null && Boolean.parseBoolean(strict.toString())));
        }
        return result;
    }

    /** Releases each lock (keys dataObjId, groupId, entityKey, operationKey); result by dataObjId. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> request : requests) {
            String dataObjId = String.valueOf(request.get("dataObjId"));
            result.put(dataObjId, release(dataObjId, (String) request.get("groupId"), (String) request.get("entityKey"),
                    (String) request.get("operationKey")));
        }
        return result;
    }

    @Override
    public void close() throws IOException {
    }
}

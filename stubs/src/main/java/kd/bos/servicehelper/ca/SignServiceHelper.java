// Stand-in for the host platform's signing service: whether an operation of an entity waits for a
// signature, as the operation's metadata says ("needSign": true); none does unless it says so.
package kd.bos.servicehelper.ca;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

public class SignServiceHelper {
    private SignServiceHelper() {
    }

    public static boolean needSign(String appId, String entityNumber, String operationKey) {
        Map<String, Object> operation = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        return operation != null && Boolean.TRUE.equals(operation.get("needSign"));
    }
}

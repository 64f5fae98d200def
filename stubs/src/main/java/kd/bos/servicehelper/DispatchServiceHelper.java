// Stand-in for the host platform's service dispatch: calls a method of a service registered by
// name in the settings' "services" section (one instance per service, created on first call).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.service.HostSettings;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String serviceName, String methodName, Object... params) {
        Object service = SERVICES.computeIfAbsent(serviceName, name -> {
            String className = HostSettings.getClassName("services", name);
            if (className == null) {
                throw new IllegalArgumentException("No service registered as " + name);
            }
            return TypesContainer.createInstance(className);
        });
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return (T) method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } finally {
                    // the service call was a request: its thread cache ends with it
                    ThreadCache.clear();
                }
            }
        }
        throw new IllegalArgumentException(serviceName + " has no method " + methodName);
    }
}

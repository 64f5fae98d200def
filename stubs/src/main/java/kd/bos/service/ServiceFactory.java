// Stand-in for the host platform's class: the platform services, one instance per interface, of
// the class the settings' "services" section names under the interface's full name.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.computeIfAbsent(type, t -> {
            String className = HostSettings.getClassName("services", t.getName());
            if (className == null) {
                throw new IllegalArgumentException("No service registered for " + t.getName());
            }
            return TypesContainer.createInstance(className);
        });
    }
}

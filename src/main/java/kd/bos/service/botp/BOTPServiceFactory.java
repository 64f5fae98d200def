package kd.bos.service.botp;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.HostSettings;

/**
 * Creates the module's own services by interface. The implementation of each interface is
 * registered in the module settings (section "botpPrototypeServices": interface name -> class
 * name); every call creates a new instance, so callers never share state.
 */
public class BOTPServiceFactory {

    private static final String SECTION = "botpPrototypeServices";

    private BOTPServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPrototypeService(Class<T> serviceType) {
        // Looked up by the interface's fully qualified name.
        String className = HostSettings.getClassName(SECTION, serviceType.getName());
        if (className == null || className.isEmpty()) {
            throw new KDException(new ErrorCode("BOTPServiceFactory.notRegistered",
                    "No implementation is registered for " + serviceType.getName()));
        }
        // The cast is unchecked. A registered class that does not implement T fails with
        // ClassCastException only where the caller uses the result.
        return (T) TypesContainer.createInstance(className);
    }
}

// Stand-in for the host platform's interface: the service of the system's parameters (a platform
// service, see ServiceFactory).
package kd.bos.mservice.sysparam;

public interface SystemParamService {
    /** The public parameter with the key, or null. */
    Object loadPublicParameterFromCache(String key);
}

// Stand-in for the host platform's class: the system parameter service over the stand-in's
// public parameters (SystemParamServiceHelper).
package kd.bos.mservice.sysparam;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamServiceImpl implements SystemParamService {
    @Override
    public Object loadPublicParameterFromCache(String key) {
        return SystemParamServiceHelper.getPublicParameter(key);
    }
}

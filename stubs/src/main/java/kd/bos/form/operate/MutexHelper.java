// Stand-in for the host platform's class: how the platform locks data being edited. With intent
// locks (the public parameter "intentlocks") the platform locks by itself; off unless set.
package kd.bos.form.operate;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MutexHelper {
    private MutexHelper() {
    }

    public static boolean isOpenIntentLocks() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getPublicParameter("intentlocks")));
    }
}

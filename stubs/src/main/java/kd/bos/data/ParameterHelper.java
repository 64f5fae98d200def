// Stand-in for the host platform's class: reads the parameters of bill types.
package kd.bos.data;

import kd.bos.entity.param.BillParam;

public class ParameterHelper {
    private ParameterHelper() {
    }

    /**
     * Ignores entityNumber and returns default parameters, unlike the platform, which reads that
     * bill type's.
     */
    public static BillParam getBillParam(String entityNumber) {
        return new BillParam();
    }
}

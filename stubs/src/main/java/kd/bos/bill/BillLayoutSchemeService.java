// Stand-in for the host platform's class: the bill layout schemes, found by form id, org and bill
// type (an exact match first, then a scheme for the bill type, then for the org, then the form's
// general scheme). The stand-in host registers none, so none is found.
package kd.bos.bill;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;

public class BillLayoutSchemeService {
    private static final List<BillLayoutSchemeAssignEntity> SCHEMES = new CopyOnWriteArrayList<>();

    private BillLayoutSchemeService() {
    }

    public static BillLayoutSchemeAssignEntity getLayoutScheme(String formId, BillLayoutParameter parameter) {
        long[][] tries = {{parameter.getOrgId(), parameter.getBillTypeId()}, {0, parameter.getBillTypeId()},
            {parameter.getOrgId(), 0}, {0, 0}};
        for (long[] t : tries) {
            for (BillLayoutSchemeAssignEntity scheme : SCHEMES) {
                if (scheme.getFormId().equals(formId) && scheme.getOrgId() == t[0] && scheme.getBillTypeId() == t[1]) {
                    return scheme;
                }
            }
        }
        return null;
    }

    public static BillLayoutSchemeAssignEntity getLayoutScheme(Long schemeId) {
        for (BillLayoutSchemeAssignEntity scheme : SCHEMES) {
            if (scheme.getId().equals(schemeId)) {
                return scheme;
            }
        }
        return null;
    }
}

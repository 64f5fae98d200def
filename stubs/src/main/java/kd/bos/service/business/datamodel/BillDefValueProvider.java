// Stand-in for the host platform's class: the default values of a bill layout scheme (the field
// defaults registered with the scheme in BillLayoutSchemeService).
package kd.bos.service.business.datamodel;

import kd.bos.bill.BillLayoutSchemeService;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.datamodel.IDefValueProvider;

public class BillDefValueProvider implements IDefValueProvider {
    private final Long layoutSchemeId;

    public BillDefValueProvider(Long layoutSchemeId) {
        this.layoutSchemeId = layoutSchemeId;
    }

    @Override
    public Object getDefValue(IDataEntityProperty prop) {
        BillLayoutSchemeAssignEntity scheme = BillLayoutSchemeService.getLayoutScheme(layoutSchemeId);
        return scheme == null ? null : scheme.getDefValues().get(prop.getName());
    }
}

// Stand-in for the host platform's class: the view of a bill's page in the mobile client. A bill
// type's mobile form is "<bill type>_mob" unless it is a registered type of its own; its page
// holds a bill of that type.
package kd.bos.mvc.bill;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileBillView extends BillView implements IMobileView {
    private static final String MOBILE_SUFFIX = "_mob";

    public MobileBillView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    public String getEntityId() {
        String formId = super.getEntityId();
        if (EntityMetadataCache.getDataEntityType(formId) == null && formId.endsWith(MOBILE_SUFFIX)) {
            return formId.substring(0, formId.length() - MOBILE_SUFFIX.length());
        }
        return formId;
    }
}

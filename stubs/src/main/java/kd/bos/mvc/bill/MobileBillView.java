// Stand-in for the host platform's class: the view of a bill's page in the mobile client.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileBillView extends BillView implements IMobileView {
    public MobileBillView(FormShowParameter parameter) {
        super(parameter);
    }
}

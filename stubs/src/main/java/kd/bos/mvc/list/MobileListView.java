// Stand-in for the host platform's class: the view of a list in the mobile client.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileListView extends ListView implements IMobileView {
    public MobileListView(FormShowParameter parameter) {
        super(parameter);
    }
}

// Stand-in for the host platform's class: the view of a form's page in the mobile client.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {
    public MobileFormView(FormShowParameter parameter) {
        super(parameter);
    }
}

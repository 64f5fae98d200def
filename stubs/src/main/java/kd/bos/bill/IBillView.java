// Stand-in for the host platform's interface: the view of a bill's page.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}

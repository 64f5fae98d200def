// Stand-in for the host platform's interface: what is called back when a form shown with a
// CloseCallBack naming the class is closed.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}

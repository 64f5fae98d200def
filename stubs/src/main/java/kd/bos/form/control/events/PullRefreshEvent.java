// Stand-in for the host platform's class: a pull-to-refresh on a page of the mobile client.
package kd.bos.form.control.events;

import java.util.EventObject;

public class PullRefreshEvent extends EventObject {
    public PullRefreshEvent(Object source) {
        super(source);
    }
}

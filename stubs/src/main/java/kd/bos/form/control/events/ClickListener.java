// Stand-in for the host platform's interface: listens to the clicks of a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}

// Stand-in for the host platform's class: the user finished picking rows of a list: the rows.
package kd.bos.list.events;

import java.util.EventObject;

public class EndSelectEvent extends EventObject {
    private final Object data;

    public EndSelectEvent(Object source, Object data) {
        super(source);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}

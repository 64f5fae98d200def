// Stand-in for the host platform's class: a client callback a page asked for
// (IFormView.addClientCallBack, or a read of the client's local storage) has come: its name and
// what the client sent with it.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class ClientCallBackEvent extends EventObject {
    private final String name;
    private final Map<String, Object> param;

    public ClientCallBackEvent(Object source, String name) {
        this(source, name, null);
    }

    public ClientCallBackEvent(Object source, String name, Map<String, Object> param) {
        super(source);
        this.name = name;
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for the host platform's class: a message box the page showed was closed.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public MessageBoxClosedEvent(Object source) {
        super(source);
    }
}

// Stand-in for the host platform's class: the client signed (or failed to) what a page asked it
// to sign: the callback id the page gave, the client's result and the signed clear text.
package kd.bos.form;

import java.util.EventObject;

public class SignCallbackEvent extends EventObject {
    private final String callbackId;
    private final ClientMethodResult result;
    private final String clearText;

    public SignCallbackEvent(Object source, String callbackId, ClientMethodResult result, String clearText) {
        super(source);
        this.callbackId = callbackId;
        this.result = result;
        this.clearText = clearText;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public ClientMethodResult getResult() {
        return result;
    }

    public String getClearText() {
        return clearText;
    }
}

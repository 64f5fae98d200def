// Stand-in for the host platform's class: callbacks from the client; the kinds of signing client.
package kd.bos.form;

public class ClientCallback {
    public enum SignClientType {
        Secondry
    }
}

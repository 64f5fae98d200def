// Stand-in for the host platform's class: what a method run on the client gave back.
package kd.bos.form;

public class ClientMethodResult {
    private boolean success;
    private Object result;

    public boolean getSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }
}

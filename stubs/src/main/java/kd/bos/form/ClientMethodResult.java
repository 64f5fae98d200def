// Stand-in for the host platform's class: what a method run on the client gave back.
package kd.bos.form;

public class ClientMethodResult {
    private boolean success;
    private Object result;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}

// Stand-in for the host platform's class: what a lifecycle facade's hook reports back to the
// operation that called it (whether it succeeded, a code and a message).
package kd.bos.facade;

public class FacadeResult {
    private int code;
    private boolean success = true;
    private String message;

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

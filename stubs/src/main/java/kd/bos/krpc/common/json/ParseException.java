// Stand-in for the host platform's class: a JSON text could not be read.
package kd.bos.krpc.common.json;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

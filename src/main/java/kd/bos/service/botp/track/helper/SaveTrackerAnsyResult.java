package kd.bos.service.botp.track.helper;

/**
 * What a save run by SaveTrackerRunnable came to: the exception it failed with, or null when it
 * succeeded.
 */
public class SaveTrackerAnsyResult {

    /**
     * Null means success; only SaveTrackerRunnable.call sets it, on a caught exception.
     */
    private Exception exception;

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}

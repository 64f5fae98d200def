// Stand-in for the host platform's class: the server's time.
package kd.bos.service;

public class TimeService {
    /** The current time in milliseconds. */
    public long getCurrentSystemTime() {
        return System.currentTimeMillis();
    }
}

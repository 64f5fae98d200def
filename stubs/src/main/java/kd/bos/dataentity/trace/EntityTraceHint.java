// Stand-in for the host platform's class: hints for a trace span (whether it is realtime).
package kd.bos.dataentity.trace;

public class EntityTraceHint {
    private final boolean realtime;

    public EntityTraceHint(boolean... realtime) {
        this.realtime = realtime != null && realtime.length > 0 && realtime[0];
    }

    public boolean isRealtime() {
        return realtime;
    }
}

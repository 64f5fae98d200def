// Stand-in for the host platform's class: opens trace spans (logged at debug level when closed).
package kd.bos.trace;

public class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}

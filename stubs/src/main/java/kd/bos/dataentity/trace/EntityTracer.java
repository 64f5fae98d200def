// Stand-in for the host platform's class: opens trace spans.
package kd.bos.dataentity.trace;

public class EntityTracer {
    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(type, name, hint != null && hint.isRealtime());
    }
}

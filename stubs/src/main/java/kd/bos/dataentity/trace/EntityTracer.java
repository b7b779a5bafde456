/*
 * Stand-in for the host platform's API (not the platform): traces of the work of the platform: a span per piece of work, kept while open (the stand-in has no trace server).
 */
package kd.bos.dataentity.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EntityTracer {

    private static final List<EntityTraceSpan> OPEN = Collections.synchronizedList(new ArrayList<>());

    private EntityTracer() {
    }

    /** Opens a span of the type's work. */
    public static EntityTraceSpan create(String type, String method) {
        EntityTraceSpan span = new EntityTraceSpan(type + "." + method, OPEN::remove);
        OPEN.add(span);
        return span;
    }

    /** The spans open now. */
    public static List<EntityTraceSpan> getOpenSpans() {
        return new ArrayList<>(OPEN);
    }
}

/*
 * Stand-in for the host platform's API (not the platform): a span of a trace; closing it ends it.
 */
package kd.bos.dataentity.trace;

import java.util.function.Consumer;

public class EntityTraceSpan implements AutoCloseable {

    private final String name;
    private final Consumer<EntityTraceSpan> onClose;

    EntityTraceSpan(String name, Consumer<EntityTraceSpan> onClose) {
        this.name = name;
        this.onClose = onClose;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        onClose.accept(this);
    }
}

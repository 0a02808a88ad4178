// Stand-in for the host platform: one step of a flow chain, with its optional rollback.
package org.fenlario.header.core.workflow;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.fenlario.header.errorcode.ErrorCode;

public class Flow {
    public interface Trigger {
        void next();

        void fail(ErrorCode errorCode);
    }

    public interface RollbackTrigger {
        void rollback();
    }

    public final String name;
    public Predicate<Map<String, Object>> runIf;
    public Consumer<Trigger> handler;
    public Consumer<RollbackTrigger> rollback;

    private Flow(String name) {
        this.name = name;
    }

    public static Flow of(String name) {
        return new Flow(name);
    }

    public Flow runIf(Predicate<Map<String, Object>> runIf) {
        this.runIf = runIf;
        return this;
    }

    public Flow handle(Consumer<Trigger> handler) {
        this.handler = handler;
        return this;
    }

    // a step that returns its error, or null to go on
    public Flow handle(Supplier<ErrorCode> handler) {
        return handle(trigger -> {
            ErrorCode err = handler.get();
            if (err == null) {
                trigger.next();
            } else {
                trigger.fail(err);
            }
        });
    }

    public Flow rollback(Consumer<RollbackTrigger> rollback) {
        this.rollback = rollback;
        return this;
    }

    public Flow build() {
        return this;
    }
}

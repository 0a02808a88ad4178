// Stand-in for the host platform's flow chain: flows run in order; a failure runs the rollbacks
// of the flows done so far in reverse order, then the error handler.
package org.fenlario.core.workflow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.fenlario.header.core.Completion;
import org.fenlario.header.core.workflow.Flow;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.SysErrors;
import org.fenlario.core.Platform;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public class SimpleFlowChain {
    private static final CLogger logger = Utils.getLogger(SimpleFlowChain.class);

    private final String name;
    private final List<Flow> flows = new ArrayList<>();
    private final Deque<Flow> done = new ArrayDeque<>();
    private final Map<String, Object> data = new HashMap<>();
    private Completion exceptionTarget;
    private Runnable doneHandler;
    private Consumer<ErrorCode> errorHandler;
    private boolean finished;

    private SimpleFlowChain(String name) {
        this.name = name;
    }

    public static SimpleFlowChain of(String name) {
        return new SimpleFlowChain(name);
    }

    public SimpleFlowChain then(Flow flow) {
        flows.add(flow);
        return this;
    }

    // an exception in a flow fails the chain like trigger.fail, so it reaches this completion
    // through the error handler
    public SimpleFlowChain propagateExceptionTo(Completion completion) {
        exceptionTarget = completion;
        return this;
    }

    public SimpleFlowChain done(Runnable doneHandler) {
        this.doneHandler = doneHandler;
        return this;
    }

    public SimpleFlowChain error(Consumer<ErrorCode> errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    public void start() {
        runFlow(0);
    }

    private void runFlow(int index) {
        if (index == flows.size()) {
            finish(null);
            return;
        }
        Flow flow = flows.get(index);
        if (flow.runIf != null && !flow.runIf.test(data)) {
            runFlow(index + 1);
            return;
        }
        logger.debug(String.format("[%s] run flow %s", name, flow.name));
        try {
            flow.handler.accept(new Flow.Trigger() {
                @Override
                public void next() {
                    done.push(flow);
                    runFlow(index + 1);
                }

                @Override
                public void fail(ErrorCode errorCode) {
                    rollback(errorCode);
                }
            });
        } catch (RuntimeException e) {
            if (exceptionTarget == null || finished) {
                throw e;
            }
            logger.warn(String.format("[%s] flow %s threw %s", name, flow.name, e));
            rollback(Platform.err(SysErrors.INTERNAL_ERROR, "flow %s of %s threw %s", flow.name, name, e)
                    .withException(e));
        }
    }

    private void rollback(ErrorCode errorCode) {
        Flow flow = done.poll();
        if (flow == null) {
            finish(errorCode);
        } else if (flow.rollback == null) {
            rollback(errorCode);
        } else {
            logger.debug(String.format("[%s] roll back flow %s", name, flow.name));
            flow.rollback.accept(() -> rollback(errorCode));
        }
    }

    private void finish(ErrorCode errorCode) {
        if (finished) {
            return;
        }
        finished = true;
        if (errorCode == null) {
            doneHandler.run();
        } else {
            errorHandler.accept(errorCode);
        }
    }
}

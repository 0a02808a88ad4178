// Stand-in for the host platform's woven aspect: a completion's success or fail runs once only;
// a later call is logged and dropped.
package org.fenlario.core.aspect;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public class CompletionSingleCallAspect {
    private static final CLogger logger = Utils.getLogger(CompletionSingleCallAspect.class);
    private static final CompletionSingleCallAspect instance = new CompletionSingleCallAspect();

    private final Set<Object> called = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static CompletionSingleCallAspect aspectOf() {
        return instance;
    }

    // Completion.success
    public void ajc$around$org_fenlario_core_aspect_CompletionSingleCallAspect$1$cecd1872(Object target, AroundClosure closure) {
        proceedOnce(target, closure);
    }

    // Completion.fail
    public void ajc$around$org_fenlario_core_aspect_CompletionSingleCallAspect$2$4b6fbdf7(Object target, AroundClosure closure) {
        proceedOnce(target, closure);
    }

    private void proceedOnce(Object target, AroundClosure closure) {
        if (!called.add(target)) {
            logger.warn(String.format("%s was already called, drop this call", target.getClass().getName()));
            return;
        }
        try {
            closure.run(new Object[]{target});
        } catch (Throwable t) {
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        }
    }
}

// Stand-in for the host platform's woven aspect: runs the advised call, and when it throws,
// fails the backups of the target (completions fail, a task chain moves on).
package org.fenlario.core.aspect;

import java.util.Collections;
import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.core.Platform;
import org.fenlario.core.thread.ChainTask;
import org.fenlario.core.thread.SyncTaskChain;
import org.fenlario.header.core.AsyncBackup;
import org.fenlario.header.core.Completion;
import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.SysErrors;

public class AsyncBackupAspect {
    private static final AsyncBackupAspect instance = new AsyncBackupAspect();

    public static AsyncBackupAspect aspectOf() {
        return instance;
    }

    // Completion.success
    public void ajc$around$org_fenlario_core_aspect_AsyncBackupAspect$1$cecd1872(Object target, AroundClosure closure) {
        proceed(target, closure);
    }

    // Completion.fail
    public void ajc$around$org_fenlario_core_aspect_AsyncBackupAspect$2$22c2a4f1(Object target, AroundClosure closure) {
        proceed(target, closure);
    }

    // ChainTask.run
    public void ajc$around$org_fenlario_core_aspect_AsyncBackupAspect$12$6ac14efd(Object target, AroundClosure closure) {
        proceed(target, closure);
    }

    private void proceed(Object target, AroundClosure closure) {
        try {
            closure.run(new Object[]{target});
        } catch (Throwable t) {
            ErrorCode err = Platform.err(SysErrors.INTERNAL_ERROR, "unhandled exception: %s", t).withException(t);
            for (AsyncBackup backup : backupsOf(target)) {
                if (backup instanceof Completion) {
                    ((Completion) backup).fail(err);
                } else if (backup instanceof ReturnValueCompletion) {
                    ((ReturnValueCompletion<?>) backup).fail(err);
                } else if (backup instanceof SyncTaskChain) {
                    ((SyncTaskChain) backup).next();
                }
            }
        }
    }

    private static List<AsyncBackup> backupsOf(Object target) {
        if (target instanceof Completion) {
            return ((Completion) target).backups;
        }
        if (target instanceof ChainTask) {
            return ((ChainTask) target).backups;
        }
        return Collections.emptyList();
    }
}

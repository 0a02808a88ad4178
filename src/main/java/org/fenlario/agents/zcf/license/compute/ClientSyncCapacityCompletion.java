/*
 * Passes the outcome of a client's capacity sync from the server to the caller's plain Completion,
 * with no result value. success and fail each go through the thread-context before-advice, the
 * AsyncBackupAspect around advice and the CompletionSingleCallAspect around advice, in that order.
 * A closure calls each next static method. The innermost invoke methods advance the SyncTaskChain
 * first and then hand on the success or the same error code.
 */
package org.fenlario.agents.zcf.license.compute;

import org.fenlario.core.aspect.AsyncBackupAspect;
import org.fenlario.core.aspect.CompletionSingleCallAspect;
import org.fenlario.core.aspect.SetThreadContextAspect;
import org.fenlario.core.thread.SyncTaskChain;
import org.fenlario.header.HasThreadContextAspect;
import org.fenlario.header.core.AsyncBackup;
import org.fenlario.header.core.Completion;
import org.fenlario.header.errorcode.ErrorCode;

class ClientSyncCapacityCompletion extends Completion {
    final ClientSyncCapacityTask task;

    private final SyncTaskChain chain;
    private final Completion completion;

    ClientSyncCapacityCompletion(ClientSyncCapacityTask task, AsyncBackup backup, AsyncBackup[] others, SyncTaskChain chain, Completion completion) {
        super(backup, others);
        this.task = task;
        this.chain = chain;
        this.completion = completion;
        // Runs the HasThreadContextAspect after-advice once every field is set; moving it earlier
        // would let the advice see unset fields.
        HasThreadContextAspect.aspectOf().ajc$after$org_fenlario_header_HasThreadContextAspect$1$82d72a2(this);
    }

    @Override
    public void success() {
        // thread context, then async backup around the single-call guard
        SetThreadContextAspect.aspectOf().ajc$before$org_fenlario_core_aspect_SetThreadContextAspect$2$dd2b97fc(this);
        AsyncBackupAspect aspect = AsyncBackupAspect.aspectOf();
        Object[] args = new Object[1];
        args[0] = this;
        aspect.ajc$around$org_fenlario_core_aspect_AsyncBackupAspect$1$cecd1872(this,
                new ClientSyncCapacityCompletionGuardSuccessClosure(args));
    }
    
    static final void guardSuccess(ClientSyncCapacityCompletion self) {
        CompletionSingleCallAspect aspect = CompletionSingleCallAspect.aspectOf();
        Object[] args = new Object[1];
        args[0] = self;
        // The single-call aspect wraps the invoke step, so the chain advances and the caller is
        // notified only if that advice proceeds.
        aspect.ajc$around$org_fenlario_core_aspect_CompletionSingleCallAspect$1$cecd1872(self,
                new ClientSyncCapacityCompletionInvokeSuccessClosure(args));
    }
    
    static final void invokeSuccess(ClientSyncCapacityCompletion self) {
        // Advancing first releases the next queued task even if the caller's success handler
        // throws.
        self.chain.next();
        self.completion.success();
    }

    @Override
    public void fail(ErrorCode errorCode) {
        SetThreadContextAspect.aspectOf().ajc$before$org_fenlario_core_aspect_SetThreadContextAspect$3$2310c27(this);
        AsyncBackupAspect aspect = AsyncBackupAspect.aspectOf();
        // Index 1 holds the error code, which both fail closures read from their captured state.
        Object[] args = new Object[2];
        args[0] = this;
        args[1] = errorCode;
        aspect.ajc$around$org_fenlario_core_aspect_AsyncBackupAspect$2$22c2a4f1(this,
                new ClientSyncCapacityCompletionGuardFailClosure(args));
    }
    
    static final void guardFail(ClientSyncCapacityCompletion self, ErrorCode errorCode) {
        CompletionSingleCallAspect aspect = CompletionSingleCallAspect.aspectOf();
        Object[] args = new Object[2];
        args[0] = self;
        args[1] = errorCode;
        aspect.ajc$around$org_fenlario_core_aspect_CompletionSingleCallAspect$2$4b6fbdf7(self,
                new ClientSyncCapacityCompletionInvokeFailClosure(args));
    }
    
    static final void invokeFail(ClientSyncCapacityCompletion self, ErrorCode errorCode) {
        self.chain.next();
        self.completion.fail(errorCode);
    }
}

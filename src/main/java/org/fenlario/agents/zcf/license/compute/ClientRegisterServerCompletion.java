/*
 * Receives the outcome of a client's server-registration chain and passes it on to the caller's
 * ReturnValueCompletion. Each success or fail call goes through three layers in a fixed order: the
 * SetThreadContextAspect before-advice, the AsyncBackupAspect around advice, then the
 * CompletionSingleCallAspect around advice. A closure calls each next static method. Only the
 * innermost invoke methods do the work. They advance the SyncTaskChain and then notify the caller,
 * and on success they send a RegisterServerResult built from the shared context.
 */
package org.fenlario.agents.zcf.license.compute;

import org.fenlario.core.aspect.AsyncBackupAspect;
import org.fenlario.core.aspect.CompletionSingleCallAspect;
import org.fenlario.core.aspect.SetThreadContextAspect;
import org.fenlario.core.thread.SyncTaskChain;
import org.fenlario.header.HasThreadContextAspect;
import org.fenlario.header.core.AsyncBackup;
import org.fenlario.header.core.Completion;
import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.license.compute.client.LicenseAuthorizedNodeFactory;

class ClientRegisterServerCompletion extends Completion {
    final ClientRegisterServerTask task;
    private final SyncTaskChain chain;
    /**
     * The same context object the task holds; its server and client are read only when success is
     * delivered, so the result carries their values at that moment.
     */
    private final ZChaosForeverSite.ClientRegisterServerContext context;
    private final ReturnValueCompletion completion;

    ClientRegisterServerCompletion(ClientRegisterServerTask task, AsyncBackup backup, AsyncBackup[] others, SyncTaskChain chain, ZChaosForeverSite.ClientRegisterServerContext context, ReturnValueCompletion completion) {
        super(backup, others);
        this.task = task;
        this.chain = chain;
        this.context = context;
        this.completion = completion;
        // Runs the HasThreadContextAspect after-advice on the finished object, so it has to stay
        // after every field assignment or the advice would see unset fields.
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
                new ClientRegisterServerCompletionGuardSuccessClosure(args));
    }
    
    static final void guardSuccess(ClientRegisterServerCompletion self) {
        CompletionSingleCallAspect aspect = CompletionSingleCallAspect.aspectOf();
        Object[] args = new Object[1];
        args[0] = self;
        // The single-call aspect wraps the invoke step, so the chain advances and the caller is
        // notified only if that advice proceeds into the closure.
        aspect.ajc$around$org_fenlario_core_aspect_CompletionSingleCallAspect$1$cecd1872(self,
                new ClientRegisterServerCompletionInvokeSuccessClosure(args));
    }
    
    static final void invokeSuccess(ClientRegisterServerCompletion self) {
        // The chain is advanced before the caller is told, so the next queued task is released
        // even if the caller's success handler throws.
        self.chain.next();

        LicenseAuthorizedNodeFactory.RegisterServerResult ret = new LicenseAuthorizedNodeFactory.RegisterServerResult();
        ret.server = self.context.server;
        ret.client = self.context.client;

        self.completion.success(ret);
    }

    @Override
    public void fail(ErrorCode errorCode) {
        SetThreadContextAspect.aspectOf().ajc$before$org_fenlario_core_aspect_SetThreadContextAspect$3$2310c27(this);
        AsyncBackupAspect aspect = AsyncBackupAspect.aspectOf();
        // Index 1 carries the error code; both fail closures read it back from their captured
        // state rather than from their run arguments.
        Object[] args = new Object[2];
        args[0] = this;
        args[1] = errorCode;
        aspect.ajc$around$org_fenlario_core_aspect_AsyncBackupAspect$2$22c2a4f1(this,
                new ClientRegisterServerCompletionGuardFailClosure(args));
    }
    
    static final void guardFail(ClientRegisterServerCompletion self, ErrorCode errorCode) {
        CompletionSingleCallAspect aspect = CompletionSingleCallAspect.aspectOf();
        Object[] args = new Object[2];
        args[0] = self;
        args[1] = errorCode;
        aspect.ajc$around$org_fenlario_core_aspect_CompletionSingleCallAspect$2$4b6fbdf7(self,
                new ClientRegisterServerCompletionInvokeFailClosure(args));
    }
    
    static final void invokeFail(ClientRegisterServerCompletion self, ErrorCode errorCode) {
        self.chain.next();
        self.completion.fail(errorCode);
    }
}

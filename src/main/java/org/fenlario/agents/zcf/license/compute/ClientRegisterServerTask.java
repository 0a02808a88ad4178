/*
 * Queues a client's license-server registration as a ChainTask and gives it to the site when the
 * chain runs it. run applies the thread-context before-advice, then the AsyncBackupAspect and
 * LogSafeAspect around advices through two closures. After that, runLogSafe calls
 * clientRegisterServerChains on the site. The completion built there shares the task's context and
 * caller completion and holds the chain, and it is that completion which advances the chain.
 */
package org.fenlario.agents.zcf.license.compute;

import org.fenlario.core.aspect.AsyncBackupAspect;
import org.fenlario.core.aspect.LogSafeAspect;
import org.fenlario.core.aspect.SetThreadContextAspect;
import org.fenlario.core.thread.ChainTask;
import org.fenlario.core.thread.SyncTaskChain;
import org.fenlario.header.HasThreadContextAspect;
import org.fenlario.header.PassMaskWordsAspect;
import org.fenlario.header.core.AsyncBackup;
import org.fenlario.header.core.ReturnValueCompletion;

class ClientRegisterServerTask extends ChainTask {
    final ZChaosForeverSite site;

    private final ZChaosForeverSite.ClientRegisterServerContext context;
    private final ReturnValueCompletion completion;

    ClientRegisterServerTask(ZChaosForeverSite site, AsyncBackup backup, AsyncBackup[] others,
                             ZChaosForeverSite.ClientRegisterServerContext context, ReturnValueCompletion completion) {
        super(backup, others);
        this.site = site;
        this.context = context;
        this.completion = completion;
        // The try/finally makes the PassMaskWordsAspect after-advice run even when the
        // HasThreadContextAspect advice throws.
        try {
            HasThreadContextAspect.aspectOf().ajc$after$org_fenlario_header_HasThreadContextAspect$1$82d72a2(this);
        } finally {
            PassMaskWordsAspect.aspectOf().ajc$after$org_fenlario_header_PassMaskWordsAspect$1$a7cdb9ae(this);
        }
    }

    @Override
    public void run(SyncTaskChain chain) {
        // thread context, then async backup around the log-safe run
        SetThreadContextAspect.aspectOf().ajc$before$org_fenlario_core_aspect_SetThreadContextAspect$11$69ec0bb3(this);
        AsyncBackupAspect aspect = AsyncBackupAspect.aspectOf();
        Object[] args = new Object[2];
        args[0] = this;
        args[1] = chain;
        aspect.ajc$around$org_fenlario_core_aspect_AsyncBackupAspect$12$6ac14efd(this,
                new ClientRegisterServerTaskRunSyncClosure(args));
    }
    
    static final void runSync(ClientRegisterServerTask self, SyncTaskChain chain) {
        LogSafeAspect aspect = LogSafeAspect.aspectOf();
        Object[] args = new Object[2];
        args[0] = self;
        args[1] = chain;
        aspect.ajc$around$org_fenlario_core_aspect_LogSafeAspect$1$bd747a33(self, new ClientRegisterServerTaskLogSafeClosure(args));
    }
    
    static final void runLogSafe(ClientRegisterServerTask self, SyncTaskChain chain) {
        // The caller's completion is also used as the async backup, and the chain is the only
        // other backup; one context object is given to both the site and the completion.
        self.site.clientRegisterServerChains(self.context, new ClientRegisterServerCompletion(self, self.completion, new AsyncBackup[]{chain}, chain, self.context, self.completion));
    }

    @Override
    public String getSyncSignature() {
        // Returns the same client signature that ClientSyncCapacityTask returns, so both task
        // kinds share one sync signature.
        return ZChaosForeverSite.SIGNATURE_CLIENT;
    }

    @Override
    public String getName() {
        return "registerZcfLicenseServer";
    }
}

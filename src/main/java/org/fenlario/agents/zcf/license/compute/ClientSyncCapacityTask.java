/*
 * Queues a client's capacity sync from the server as a ChainTask and gives it to the site when the
 * chain runs it. run applies the thread-context before-advice and then the AsyncBackupAspect and
 * LogSafeAspect around advices, each reached through a closure. After that, runLogSafe calls
 * clientSyncCapacityFromServerChains. The completion built there holds the chain and the caller's
 * completion, and it advances the chain before reporting back.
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
import org.fenlario.header.core.Completion;

class ClientSyncCapacityTask extends ChainTask {
    final ZChaosForeverSite site;

    private final ZChaosForeverSite.ClientSyncCapacityContext context;
    private final Completion completion;

    ClientSyncCapacityTask(ZChaosForeverSite site, AsyncBackup backup, AsyncBackup[] others,
                           ZChaosForeverSite.ClientSyncCapacityContext context, Completion completion) {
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
                new ClientSyncCapacityTaskRunSyncClosure(args));
    }
    
    static final void runSync(ClientSyncCapacityTask self, SyncTaskChain chain) {
        LogSafeAspect aspect = LogSafeAspect.aspectOf();
        Object[] args = new Object[2];
        args[0] = self;
        args[1] = chain;
        aspect.ajc$around$org_fenlario_core_aspect_LogSafeAspect$1$bd747a33(self, new ClientSyncCapacityTaskLogSafeClosure(args));
    }
    
    static final void runLogSafe(ClientSyncCapacityTask self, SyncTaskChain chain) {
        // The caller's completion also serves as the async backup, with the chain as the only
        // other backup.
        self.site.clientSyncCapacityFromServerChains(self.context, new ClientSyncCapacityCompletion(self, self.completion, new AsyncBackup[]{chain}, chain, self.completion));
    }

    @Override
    public String getSyncSignature() {
        // Same client signature as ClientRegisterServerTask, so both task kinds share one sync
        // signature.
        return ZChaosForeverSite.SIGNATURE_CLIENT;
    }

    @Override
    public String getName() {
        // Built on each call from site.self's uuid, so a uuid u gives the name
        // client-sync-zcf-capacity-from-server-u.
        return String.format("client-sync-zcf-capacity-from-server-%s", site.self.getUuid());
    }
}

/*
 * Bridges the AsyncBackupAspect around advice to ClientSyncCapacityCompletion.guardSuccess,
 * casting the first run argument to the completion it calls.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;

public class ClientSyncCapacityCompletionGuardSuccessClosure extends AroundClosure{

	public ClientSyncCapacityCompletionGuardSuccessClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ClientSyncCapacityCompletion.guardSuccess((ClientSyncCapacityCompletion)args[0]);
		return null;
	}
}

/*
 * Bridges the AsyncBackupAspect around advice to ClientSyncCapacityCompletion.guardFail, taking
 * the completion from run's arguments and the error code from captured state.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.header.errorcode.ErrorCode;

public class ClientSyncCapacityCompletionGuardFailClosure extends AroundClosure{

	public ClientSyncCapacityCompletionGuardFailClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ClientSyncCapacityCompletion.guardFail((ClientSyncCapacityCompletion)args[0], (ErrorCode)state[1]);
		return null;
	}
}

/*
 * Bridges the CompletionSingleCallAspect around advice to ClientSyncCapacityCompletion.invokeFail,
 * taking the completion from run's arguments and the error code from captured state.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.header.errorcode.ErrorCode;

public class ClientSyncCapacityCompletionInvokeFailClosure extends AroundClosure{

	public ClientSyncCapacityCompletionInvokeFailClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ClientSyncCapacityCompletion.invokeFail((ClientSyncCapacityCompletion)args[0], (ErrorCode)state[1]);
		return null;
	}
}
